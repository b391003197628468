package com.selrodor.live.model

/**
 * An instruction page: texts and a drawable resource id.
 */
class CUEInstruction(val title: String?, val subtitle: String?, val image: Int)
