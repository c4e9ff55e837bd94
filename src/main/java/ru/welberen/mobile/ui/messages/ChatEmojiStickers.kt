/*
 * Builds the chat input's picker panel, which switches between a grid of plain emoji and grids of
 * animated sticker GIFs grouped into packs. ChatEmojiStickerPanel reads the two static lists
 * ChatEmojiList and ChatStickerPacks and reports each pick only through its callbacks. The caller
 * owns the active tab and passes it in. The chosen sticker pack is local remembered state: it
 * survives tab switches but resets to the first pack when the panel leaves composition. TabChip
 * draws the tab toggles, and StickerThumb loads one remote GIF through a Coil image loader set up
 * with an animated-image decoder.
 */
package ru.welberen.mobile.ui.messages

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Emoji shown in the Emoji tab, in display order; 65 entries. The grid that renders them gives no
 * keys, so items are identified by position and a duplicate entry would not break anything. Some
 * entries carry a variation selector, so an item can be more than one code point, and onEmoji
 * receives the whole string.
 */
val ChatEmojiList: List<String> = listOf(
    "😀", "😃", "😄", "😁", "😆", "😅", "😂", "🤣",
    "😊", "😍", "🥰", "😘", "😎", "🤩", "🤔", "🙃",
    "😉", "😇", "🙂", "😌", "😋", "😜", "🤪", "🤨",
    "🫠", "😴", "🤯", "🥲", "😭", "😱", "😤", "😡",
    "🤬", "❤️", "🧡", "💛", "💚", "💙", "💜", "🖤",
    "🤍", "🤎", "💔", "✨", "🔥", "🎉", "✅", "❌",
    "❗", "👍", "👎", "👏", "🙏", "🙌", "🤝", "💯",
    "🔒", "🔑", "📎", "📷", "🎧", "🎵", "🍕", "☕", "🚀",
)

/**
 * Sticker packs for the Stickers tab; the first pack is the initial selection. Each pack's id keys
 * the pack row and each sticker's id keys the sticker grid. Ids must stay unique within their
 * list, because lazy layouts throw on duplicate keys. The shown ids also stay unique across packs.
 * Each sticker pairs an id, a remote GIF URL and an emoji used as its accessibility text.
 */
val ChatStickerPacks: List<ChatStickerPack> = listOf(
    ChatStickerPack(
        id = "emotions",
        name = "Эмоции",
        cover = "😀",
        stickers = listOf(
            ChatSticker("e1", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f600/512.gif", "😀"),
            ChatSticker("e2", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f602/512.gif", "😂"),
            ChatSticker("e3", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f970/512.gif", "🥰"),
            ChatSticker("e4", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f60d/512.gif", "😍"),
            ChatSticker("e5", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f929/512.gif", "🤩"),
            ChatSticker("e6", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f618/512.gif", "😘"),
            ChatSticker("e7", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f60a/512.gif", "😊"),
            ChatSticker("e8", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f642/512.gif", "🙂"),
            ChatSticker("e9", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f914/512.gif", "🤔"),
            ChatSticker("e10", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f62d/512.gif", "😭"),
            ChatSticker("e11", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f621/512.gif", "😡"),
            ChatSticker("e12", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f631/512.gif", "😱"),
        ),
    ),
    ChatStickerPack(
        id = "gestures",
        name = "Жесты",
        cover = "👍",
        stickers = listOf(
            ChatSticker("g1", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f44d/512.gif", "👍"),
            ChatSticker("g2", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f44e/512.gif", "👎"),
            ChatSticker("g3", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f44b/512.gif", "👋"),
            ChatSticker("g4", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f44f/512.gif", "👏"),
            ChatSticker("g5", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f64f/512.gif", "🙏"),
            ChatSticker("g6", "https://fonts.gstatic.com/s/e/notoemoji/latest/270c_fe0f/512.gif", "✌️"),
            ChatSticker("g7", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f91d/512.gif", "🤝"),
            ChatSticker("g8", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f4aa/512.gif", "💪"),
        ),
    ),
    ChatStickerPack(
        id = "hearts",
        name = "Сердца",
        cover = "❤️",
        stickers = listOf(
            ChatSticker("h1", "https://fonts.gstatic.com/s/e/notoemoji/latest/2764_fe0f/512.gif", "❤️"),
            ChatSticker("h2", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f9e1/512.gif", "🧡"),
            ChatSticker("h3", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f49b/512.gif", "💛"),
            ChatSticker("h4", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f49a/512.gif", "💚"),
            ChatSticker("h5", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f499/512.gif", "💙"),
            ChatSticker("h6", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f49c/512.gif", "💜"),
            ChatSticker("h7", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f495/512.gif", "💕"),
            ChatSticker("h8", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f496/512.gif", "💖"),
        ),
    ),
    ChatStickerPack(
        id = "animals",
        name = "Животные",
        cover = "🐱",
        stickers = listOf(
            ChatSticker("a1", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f431/512.gif", "🐱"),
            ChatSticker("a2", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f436/512.gif", "🐶"),
            ChatSticker("a3", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f43b/512.gif", "🐻"),
            ChatSticker("a4", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f98a/512.gif", "🦊"),
            ChatSticker("a5", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f981/512.gif", "🦁"),
            ChatSticker("a6", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f427/512.gif", "🐧"),
            ChatSticker("a7", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f984/512.gif", "🦄"),
            ChatSticker("a8", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f98b/512.gif", "🦋"),
        ),
    ),
    ChatStickerPack(
        id = "party",
        name = "Праздник",
        cover = "🎉",
        stickers = listOf(
            ChatSticker("p1", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f389/512.gif", "🎉"),
            ChatSticker("p2", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f38a/512.gif", "🎊"),
            ChatSticker("p3", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f382/512.gif", "🎂"),
            ChatSticker("p4", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f381/512.gif", "🎁"),
            ChatSticker("p5", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f388/512.gif", "🎈"),
            ChatSticker("p6", "https://fonts.gstatic.com/s/e/notoemoji/latest/2728/512.gif", "✨"),
            ChatSticker("p7", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f31f/512.gif", "🌟"),
            ChatSticker("p8", "https://fonts.gstatic.com/s/e/notoemoji/latest/1f386/512.gif", "🎆"),
        ),
    ),
)

/**
 * Stateless about the tab: it renders whichever tab the caller passes and only asks for a change
 * through onTabChange. Emoji taps, sticker taps and the close button are all forwarded unchanged
 * to the caller.
 */
@Composable
fun ChatEmojiStickerPanel(
    tab: ChatPickerTab,
    onTabChange: (ChatPickerTab) -> Unit,
    onEmoji: (String) -> Unit,
    onSticker: (ChatSticker) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // ChatStickerPacks must be non-empty; first() would throw NoSuchElementException on the first
    // composition otherwise. This is declared above the tab switch, so the chosen pack is kept
    // while the Emoji tab is shown.
    var packId by remember { mutableStateOf(ChatStickerPacks.first().id) }
    // Resolves the stored id back to a pack on every recomposition. If no pack has that id, it
    // falls back to the first pack instead of failing.
    val pack = ChatStickerPacks.firstOrNull { it.id == packId } ?: ChatStickerPacks.first()
    val c = AppTheme.colors

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = c.chatInputBg,
        tonalElevation = 2.dp,
    ) {
        Column(Modifier.fillMaxWidth()) {
            // Header row with the two tab chips on the left and the close button pushed to the
            // right edge.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TabChip("Смайлы", tab == ChatPickerTab.Emoji) {
                    onTabChange(ChatPickerTab.Emoji)
                }
                TabChip("Стикеры", tab == ChatPickerTab.Stickers) {
                    onTabChange(ChatPickerTab.Stickers)
                }
                // A weighted spacer takes all the width the chips and the button leave over, which
                // pins the close button to the end of the row.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onClose) {
                    Text("Закрыть")
                }
            }
            HorizontalDivider(color = c.glassBorder)

            // Only one branch is composed at a time, so the grid of the hidden tab is disposed
            // along with its scroll position.
            when (tab) {
                ChatPickerTab.Emoji -> {
                    // Adaptive columns fit as many 44dp-minimum columns as the width allows,
                    // counting the spacing. On a 360dp-wide panel, the 20dp of padding leaves
                    // 340dp, and (340+4)/(44+4) gives 7 columns. The 65 emoji then need 10 rows
                    // and scroll inside the fixed 240dp height.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(44.dp),
                        contentPadding = PaddingValues(10.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(240.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Each cell is a fixed 40dp box with rounded clipping placed before
                        // clickable, so the touch ripple follows the rounded shape.
                        items(ChatEmojiList) { item ->
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable { onEmoji(item) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(item, style = MaterialTheme.typography.headlineSmall)
                            }
                        }
                    }
                }

                ChatPickerTab.Stickers -> {
                    // Horizontal strip of pack covers. Tapping a cover only changes the local
                    // packId, which recomposes the label and the sticker grid below with the new
                    // pack.
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(ChatStickerPacks, key = { it.id }) { item ->
                            val selected = item.id == packId
                            // The selected cover gets the same 14%-alpha blue background that
                            // TabChip uses, so both selection styles match.
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (selected) blue800.copy(alpha = 0.14f) else Color.Transparent)
                                    .clickable { packId = item.id },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(item.cover, style = MaterialTheme.typography.titleLarge)
                            }
                        }
                    }
                    // Shows the name of the resolved pack, which is the fallback pack if packId
                    // did not match.
                    Text(
                        pack.name,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = c.secondaryText,
                        fontWeight = FontWeight.Medium,
                    )
                    // Cells are at least 72dp, matching StickerThumb's fixed size. At 340dp of
                    // usable width, (340+8)/(72+8) gives 4 columns of about 79dp each, so each
                    // thumbnail sits inside its cell with a little slack.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(72.dp),
                        contentPadding = PaddingValues(10.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keys come from sticker ids, so switching packs replaces the items
                        // instead of reusing cells by position. The whole sticker object goes to
                        // onSticker, not just its URL.
                        items(pack.stickers, key = { it.id }) { sticker ->
                            StickerThumb(sticker.url, sticker.emoji) { onSticker(sticker) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Text-only tab toggle. Selection changes the background tint, text color and weight, and the
 * click is handed straight to the caller.
 */
@Composable
private fun TabChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Modifier order matters: clip comes first, so both the ripple and the tinted background take
    // the rounded shape. Padding comes last, so the tint and the touch area cover the padded area
    // around the label.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .background(if (selected) blue800.copy(alpha = 0.14f) else Color.Transparent)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        style = MaterialTheme.typography.labelLarge,
        color = if (selected) blue800 else AppTheme.colors.secondaryText,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
    )
}

/**
 * Shows one sticker as a clickable 72dp rounded image loaded from url, with the emoji as its
 * content description for accessibility services.
 */
@Composable
fun StickerThumb(url: String, emoji: String, onClick: () -> Unit) {
    val context = LocalContext.current
    // The loader is remembered per context, so recompositions reuse it; it is rebuilt only when
    // the context changes.
    val imageLoader = remember(context) {
        ImageLoader.Builder(context)
            .components {
                // Animated GIFs: ImageDecoder on API 28+, Coil's GIF decoder below that
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory()) else add(GifDecoder.Factory())
            }
            .build()
    }
    // The request carries only the URL, with no placeholder or error image. While the GIF loads,
    // or if loading fails, the tile shows nothing but stays clickable.
    val req = ImageRequest.Builder(context).data(url).build()
    // ContentScale.Fit keeps the whole frame visible inside the 72dp box. It scales the image
    // without cropping and may leave margins when the aspect ratio is not square.
    AsyncImage(
        model = req,
        contentDescription = emoji,
        modifier = Modifier
            .size(72.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentScale = ContentScale.Fit,
        imageLoader = imageLoader,
    )
}
