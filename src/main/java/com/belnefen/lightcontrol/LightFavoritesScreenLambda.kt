/*
 * Builds the light-favorites screen: a fixed header with a back button and a centered title sits
 * above a scrollable area that holds a subtitle and a rounded card. The caller's state holders and
 * store pass through unchanged to FavoritesContent, which draws inside the card. This screen never
 * reads or writes them itself.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LightFavoritesScreenLambda(
    scheme: ColorScheme,
    onBack: () -> Unit,
    loadError: MutableState<String?>,
    favorites: MutableState<List<SavedLightFavorite>>,
    store: LightFavoriteStore,
    legacyModeJson: MutableState<String?>,
    onApply: (SavedLightFavorite) -> Unit,
    feedbackTitle: MutableState<String>,
    feedback: MutableState<String>,
) {
    // safeDrawingPadding sits on the outer column, so both the header and the scroll area stay
    // clear of system bars and cutouts.
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        Column(modifier = Modifier.fillMaxWidth().background(scheme.background.copy(alpha = 0.9f)).padding(horizontal = 18.dp)) {
            // The top bar gets an empty title because the large title is drawn in the 66dp box
            // below it.
            IosTopBar(title = "", onBack = onBack)
            Box(modifier = Modifier.fillMaxWidth().height(66.dp), contentAlignment = Alignment.Center) {
                Text(text = "灯效收藏", fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }
        }
        // weight(1f) comes before verticalScroll, so the scroll viewport is bounded to the height
        // the header leaves. The padding comes after it, so the 46dp bottom gap scrolls with the
        // content.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(
                start = 18.dp,
                top = 28.dp,
                end = 18.dp,
                bottom = 46.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("保存你常用的颜色、特效和律动方案", color = ink.copy(alpha = 0.62f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Surface(
                shape = RoundedCornerShape(28.dp),
                color = scheme.surface.copy(alpha = 0.7f),
                border = BorderStroke(1.dp, scheme.outlineVariant),
            ) {
                // The arguments are positional, so their order must match the parameter order of
                // FavoritesContent.
                FavoritesContent(
                    scheme,
                    loadError,
                    favorites,
                    store,
                    legacyModeJson,
                    onApply,
                    feedbackTitle,
                    feedback
                )
            }
        }
    }
}
