/*
 * Draws the face of a membership card as layers inside one Box that fills the space it is given: a
 * cropped background image with muted colour, a horizontal tint over it, a pill badge at the top
 * left, a title block at the centre left, and an icon with a label at the centre right. Later
 * children of a Box draw above earlier ones, so the order of these children sets which layer
 * covers which. Because it extends ColumnScope, it can only be called from inside a Column's
 * content.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.MineCardContent() {
    // fillMaxSize takes the whole space the parent offers, and the matchParentSize layers below
    // size themselves to that Box rather than setting its size.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // setToSaturation(0.15f) keeps 15% of the image's colour saturation, where 0 gives
        // grayscale and 1 leaves it unchanged.
        val saturation = ColorMatrix().apply { setToSaturation(0.15f) }
        Image(
            painter = painterResource(id = R.drawable.mine_member_card_bg),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            colorFilter = ColorFilter.colorMatrix(saturation),
        )
        // The ARGB alpha bytes give a left edge about 33% opaque (0x55 = 85/255), a clear middle
        // and a right edge 20% opaque (0x33 = 51/255).
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            Color(0x553D1F80),
                            Color.Transparent,
                            Color(0x33240B54),
                        )
                    )
                ),
        )
        // The padding before clip sets the badge in from the card edge, and the padding after
        // background spaces the text inside the pill. A 999dp corner radius is larger than half
        // the pill's height, so both ends come out fully round.
        Row(
            modifier = Modifier
                .padding(start = 20.dp, top = 11.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.17f))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                text = "\u592d\u5149VIP",
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            MineLineIcon(MineIcon.Wand, Modifier.size(13.dp), Color.White.copy(alpha = 0.92f))
        }
        // The top padding is counted in the centred column's height, so its text sits 10dp below
        // the true vertical centre.
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 20.dp, top = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "\u592d\u5149VIP",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 22.sp,
            )
            // With one line and an ellipsis, a subtitle too wide for the card is cut off rather
            // than wrapped.
            Text(
                text = "功能预告 · VIP 暂未开放",
                color = Color.White.copy(alpha = 0.94f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // This column has only end padding, so it stays vertically centred against the right edge,
        // with the 28dp icon above its label.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MineLineIcon(MineIcon.Crown, Modifier.size(28.dp), Color.White)
            Text(
                text = "\u592d\u5149VIP",
                color = Color.White.copy(alpha = 0.94f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
