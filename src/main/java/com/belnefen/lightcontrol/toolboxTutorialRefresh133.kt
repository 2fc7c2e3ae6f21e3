/*
 * Exposes the toolbox tutorial refresh under its own function name, forwarding every argument
 * unchanged to refreshToolboxTutorials and returning that call's result.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.data.content.ContentRepository

/**
 * Arguments are passed by position, and contentApiStatus and selectedToolboxTutorialId are both
 * MutableState<String>, so if refreshToolboxTutorials reordered its parameters this would still
 * compile with the two swapped.
 */
fun toolboxTutorialRefresh133(tutorialRequestGeneration: MutableIntState, contentApiStatus: MutableState<String>, contentRepository: ContentRepository, mainHandler: Handler, context: Context, toolboxTutorialList: MutableState<List<ToolboxTutorial>>, selectedToolboxTutorialId: MutableState<String>) = refreshToolboxTutorials(tutorialRequestGeneration, contentApiStatus, contentRepository, mainHandler, context, toolboxTutorialList, selectedToolboxTutorialId)
