package com.belnefen.lightcontrol.studio

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The studio's button labels. */

/** The play mode button: the mode's name, 0 顺序播放, 1 单曲循环, 2 列表循环. */
@Composable
internal fun ModeButtonLabel(modeState: MutableIntState) = Text(modeLabel(modeState.intValue))

@Composable
internal fun DeleteButtonLabel() = Text("删除")

@Composable
internal fun ChooseImportLabel() = Text("导入节目")

@Composable
internal fun ChooseAudioLabel() = Text("选择音乐")

/** The library sheet's leading button: back to the programs from the trash, else the trash. */
@Composable
internal fun BackOrTrashLabel(showTrash: Boolean) = Text(if (showTrash) "返回" else "回收站", fontSize = 17.sp)

/** The library sheet's trailing button: clear the trash in the trash view, else close. */
@Composable
internal fun ClearOrCloseLabel(showTrash: Boolean, colors: ColorScheme) =
    if (showTrash) Text("清空", color = colors.error, fontSize = 17.sp)
    else Text("完成", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)

/** The import dialog's preview button: pause while the excerpt plays or is about to. */
@Composable
internal fun StudioImportDialogButtonLabel(playing: State<Boolean>, playRequested: State<Boolean>) =
    Text(if (playing.value || playRequested.value) "暂停试听" else "试听选区")

/** The library's row and menu texts. */
internal object LibraryStrings {
    const val actionDuplicate = "复制节目"
    const val actionDelete = "移入回收站"
    const val deleteTitle = "删除节目"
}
