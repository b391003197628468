package com.selrodor.live.model

import com.selrodor.live.model.lightshow.LightShow
import com.selrodor.live.model.selfiecam.SelfieCam
import com.selrodor.live.model.trivia.TriviaGame
import com.selrodor.live.model.upn.CUEUpnContainer

/**
 * Every service of the client data, by kind, and the venue sections of the section selector.
 */
data class CUEServices(
    val lightShows: List<LightShow>? = null,
    val selfieCams: List<SelfieCam>? = null,
    val triviaGames: List<TriviaGame>? = null,
    val upns: List<CUEUpnContainer>? = null,
    val sections: Array<String>? = null
)
