/*
 * Exposes the toolbox tutorial refresh under its own function name, passing all seven arguments in
 * the same order to refreshToolboxTutorials and returning its result.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.data.content.ContentRepository

/**
 * Because the call is positional and two arguments share the type MutableState<String>, a change
 * to refreshToolboxTutorials's parameter order would not be caught by the compiler here.
 */
fun toolboxTutorialRefresh137(tutorialRequestGeneration: MutableIntState, contentApiStatus: MutableState<String>, contentRepository: ContentRepository, mainHandler: Handler, context: Context, toolboxTutorialList: MutableState<List<ToolboxTutorial>>, selectedToolboxTutorialId: MutableState<String>) = refreshToolboxTutorials(tutorialRequestGeneration, contentApiStatus, contentRepository, mainHandler, context, toolboxTutorialList, selectedToolboxTutorialId)
