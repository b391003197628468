package com.selrodor.live.model

/**
 * A question and its answer on the help screen.
 */
class CUEFaq(val title: String?, val body: String?)
