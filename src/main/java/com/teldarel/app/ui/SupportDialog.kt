/*
 * Renders the support chat dialog in one of three modes: a sign-in prompt when there is no
 * profile, an admin inbox of conversations when an admin has none selected, or a chat view with a
 * category chooser and a message composer. The caller owns the loading flag, the error text, the
 * conversation data and every action, which it receives as callbacks. Draft text, chosen category
 * and the new-topic flag are local state scoped to the current signed-in account and selected
 * conversation. A send formats the draft with the category prefix and passes it to the suspending
 * onSend in a coroutine. On success the draft is cleared and any category is reset. The private
 * composables draw the header, inbox, chooser and chat bubbles, and formatSupportTime turns ISO
 * instants into short local timestamps.
 */
package com.teldarel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.teldarel.app.R
import com.teldarel.app.data.AccountSnapshot
import com.teldarel.app.data.SupportCategory
import com.teldarel.app.data.SupportConversation
import com.teldarel.app.data.SupportConversationSummary
import com.teldarel.app.data.SupportMessage
import com.teldarel.app.data.formatSupportMessage
import com.teldarel.app.data.supportDraftLimit
import com.teldarel.app.ui.theme.LmaoOrange
import com.teldarel.app.ui.theme.Muted
import com.teldarel.app.ui.theme.SurfaceDark
import com.teldarel.app.ui.theme.White
import com.teldarel.app.ui.theme.Ink

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

/**
 * Top-level support dialog; it decides which body to show from profile, isAdmin and
 * selectedAccountId, and it holds the composer state. Data is refreshed only through the
 * callbacks.
 */
@Composable
fun SupportDialog(
    profile: AccountSnapshot?,
    conversation: SupportConversation?,
    inbox: List<SupportConversationSummary>,
    selectedAccountId: String?,
    loading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onOpenAccount: () -> Unit,
    onRefresh: () -> Unit,
    onSelectConversation: (String?) -> Unit,
    onSend: suspend (String) -> Boolean,
) {
    val account = profile?.account
    // Key that scopes the local state to the signed-in account and the opened conversation. For
    // example, an admin "a1" opening user "u7" gets "a1:u7", and going back to the inbox gives
    // "a1:null", so each switch starts with an empty draft and no category.
    val messageOwner = "${account?.id}:$selectedAccountId"
    // rememberSaveable keeps the draft across configuration changes, but the messageOwner key
    // drops it when the account or conversation changes.
    var draft by rememberSaveable(messageOwner) { mutableStateOf("") }
    var categoryId by rememberSaveable(messageOwner) { mutableStateOf<String?>(null) }
    var newTopic by rememberSaveable(messageOwner) { mutableStateOf(false) }
    // Plain remember, not saveable, so this flag is not kept across recreation. It blocks a second
    // send while onSend is still suspended.
    var sending by remember(messageOwner) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val isAdmin = profile?.account?.isSupportAdmin == true
    val showInbox = isAdmin && selectedAccountId == null
    // True only when the message list exists and has a "user" sender. A null conversation or null
    // messages gives null == false, which is false. An empty list gives none() = true, which is
    // also false.
    val hasUserMessages = conversation?.messages?.none { it.sender == "user" } == false
    val selectedCategory = SupportCategory.entries.find { it.id == categoryId }
    // Category handling applies only to non-admins with a loaded conversation. It is on when a new
    // topic was started, a category is already picked (so its label stays visible), or the user
    // has never written.
    val needsCategory = !isAdmin && conversation != null && (newTopic || selectedCategory != null || !hasUserMessages)
    // The localized label of the picked category, or null when categories do not apply or none is
    // chosen yet.
    val categoryLabel = if (needsCategory) selectedCategory?.let { supportCategoryLabel(it) } else null
    val categoryPrefix = stringResource(R.string.support_category_prefix)
    // The limit is derived from the same label and prefix that formatSupportMessage receives at
    // send time, so it can change when a category is picked or cleared.
    val draftLimit = supportDraftLimit(categoryLabel, categoryPrefix)
    // The chooser replaces the chat only while a category is required and still unpicked.
    val chooserVisible = needsCategory && selectedCategory == null
    // With usePlatformDefaultWidth disabled, the 94% width fraction below sets the dialog width
    // instead of the platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            Modifier
                .fillMaxWidth(.94f)
                .fillMaxHeight(.90f)
                .clip(RoundedCornerShape(28.dp))
                .border(1.dp, White.copy(.12f), RoundedCornerShape(28.dp))
                .background(SurfaceDark),
            horizontalAlignment = Alignment.Start,
        ) {
            // Title priority: signed out, then inbox, then an admin viewing a user (that user's
            // email, or a fallback), else the fixed user-facing title. The back arrow appears only
            // for an admin inside a conversation, and selecting null returns to the inbox.
            SupportHeader(
                title = when {
                    profile == null -> "Поддержка"
                    showInbox -> "Обращения"
                    isAdmin -> conversation?.account?.email ?: "Диалог"
                    else -> "LMAO Support"
                },
                showBack = isAdmin && selectedAccountId != null,
                loading = loading,
                onBack = { onSelectConversation(null) },
                onRefresh = onRefresh,
                onDismiss = onDismiss,
            )

            // The three branches are exclusive. The error line and composer exist only in the
            // conversation branch.
            if (profile == null) {
                SupportLoginRequired(onOpenAccount)
            } else if (showInbox) {
                SupportInbox(inbox, onSelectConversation)
            } else {
                // Shown only to a user who has already written and is not choosing a category.
                // Setting newTopic with the category cleared makes needsCategory true and
                // chooserVisible true, so the chooser opens.
                if (!isAdmin && hasUserMessages && !needsCategory) {
                    TextButton(
                        onClick = {
                            newTopic = true
                            categoryId = null
                        },
                        enabled = !loading && !sending,
                    ) {
                        Text("Новое обращение")
                    }
                }
                // When the user already has messages, canContinue is true and the "Далее" button
                // clears newTopic, so needsCategory becomes false and the chat returns. A user who
                // has never written gets no such button, because !hasUserMessages keeps a category
                // required.
                if (chooserVisible) {
                    SupportCategoryChooser(
                        Modifier.weight(1f),
                        !loading && !sending,
                        hasUserMessages,
                        { categoryId = it.id },
                        { newTopic = false },
                    )
                } else if (conversation == null) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text(stringResource(R.string.support_loading_chat), color = Muted)
                    }
                } else {
                    // A null message list is shown as empty, which shows the chat's "no messages
                    // yet" hint.
                    SupportChat(
                        messages = conversation.messages ?: emptyList(),
                        isAdmin = isAdmin,
                        accountEmail = conversation.account?.email,
                        modifier = Modifier.weight(1f),
                    )
                }
                // The error text from the caller is shown under the body in every
                // conversation-mode state, including while the chooser is open.
                errorMessage?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 5.dp),
                        color = LmaoOrange,
                        fontSize = 12.sp,
                    )
                }
                // The composer is hidden while choosing a category and until a conversation is
                // loaded, so nothing can be sent without the data it belongs to.
                if (!chooserVisible && conversation != null) {
                    // Shows the picked category. "Сменить" clears it and sets newTopic, which
                    // keeps needsCategory true even for users with history, so the chooser
                    // reappears instead of the plain chat.
                    if (categoryLabel != null) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "$categoryPrefix: $categoryLabel",
                                Modifier.weight(1f),
                                color = LmaoOrange,
                                fontSize = 12.sp,
                            )
                            TextButton(
                                {
                                    categoryId = null
                                    newTopic = true
                                },
                                enabled = !loading && !sending,
                            ) { Text("Сменить") }
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        OutlinedTextField(
                            value = draft,
                            onValueChange = { draft = it.take(draftLimit) },
                            modifier = Modifier.weight(1f),
                            enabled = !loading && !sending,
                            placeholder = { Text("Сообщение", color = Muted) },
                            supportingText = {
                                Text(
                                    "${draft.length} / $draftLimit",
                                    color = Muted,
                                )
                            },
                            maxLines = 4,
                            minLines = 1,
                            shape = RoundedCornerShape(16.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = LmaoOrange,
                                cursorColor = LmaoOrange,
                                unfocusedBorderColor = White.copy(.12f),
                            ),
                        )
                        Button(
                            onClick = {
                                if (draft.isBlank() || draft.trim().length > draftLimit || sending) return@Button
                                val outgoing = formatSupportMessage(draft, categoryLabel, categoryPrefix)
                                sending = true
                                scope.launch {
                                    // On a false result the draft and category are kept so the
                                    // user can retry as-is.
                                    if (onSend(outgoing)) {
                                        draft = ""
                                        // After a successful send with a category (the first
                                        // message or a new topic) the category is cleared; since
                                        // the user now has messages, needsCategory becomes false
                                        // and the chat returns to its normal state.
                                        if (newTopic || categoryId != null) {
                                            categoryId = null
                                            newTopic = false
                                        }
                                    }
                                    // Reset after both success and failure, so the composer is
                                    // enabled again.
                                    sending = false
                                }
                            },
                            modifier = Modifier.height(56.dp),
                            enabled = !loading && !sending && draft.isNotBlank() &&
                                draft.trim().length <= draftLimit,
                            shape = RoundedCornerShape(15.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = LmaoOrange,
                                contentColor = Ink,
                            ),
                        ) { Text("Отправить") }
                    }
                }
            }
        }
    }
}

/**
 * Maps each category to its string resource. Because the when is used as an expression over the
 * enum, adding a category without a branch here fails to compile. It reads resources, so it can
 * only be called from composition.
 */
@Composable
internal fun supportCategoryLabel(category: SupportCategory): String = stringResource(
    when (category) {
        SupportCategory.CONNECTION -> R.string.support_category_connection
        SupportCategory.SPEED -> R.string.support_category_speed
        SupportCategory.WEBSITES -> R.string.support_category_websites
        SupportCategory.BILLING -> R.string.support_category_billing
        SupportCategory.ACCOUNT -> R.string.support_category_account
        SupportCategory.INSTALLATION -> R.string.support_category_installation
        SupportCategory.OTHER -> R.string.support_category_other
    }
)

/**
 * Scrollable list made of an intro block, one card per category and an optional continue button.
 * Picking a card reports the category to the caller, which hides the chooser through
 * chooserVisible.
 */
@Composable
private fun SupportCategoryChooser(
    modifier: Modifier,
    enabled: Boolean,
    canContinue: Boolean,
    onSelect: (SupportCategory) -> Unit,
    onContinue: () -> Unit,
) {
    LazyColumn(
        modifier = modifier.fillMaxWidth().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // The intro block is one lazy item, so it scrolls together with the category cards.
        item {
            Box(
                Modifier.size(58.dp).clip(RoundedCornerShape(18.dp)).background(LmaoOrange.copy(.12f)),
                contentAlignment = Alignment.Center,
            ) { Text("?", color = LmaoOrange, fontSize = 24.sp, fontWeight = FontWeight.Black) }
            Spacer(Modifier.height(15.dp))
            Text("Выберите тему", color = White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(
                "Так мы сразу поймём, чем помочь.",
                modifier = Modifier.padding(bottom = 16.dp),
                color = Muted,
                fontSize = 12.sp,
            )
        }
        // Keyed by category id, so ids must be distinct, because LazyColumn rejects duplicate
        // keys.
        items(SupportCategory.entries.toList(), key = { it.id }) { category ->
            Surface(
                onClick = { onSelect(category) },
                enabled = enabled,
                shape = RoundedCornerShape(15.dp),
                color = White.copy(.06f),
                border = BorderStroke(1.dp, White.copy(.10f)),
            ) {
                Text(
                    supportCategoryLabel(category),
                    Modifier.fillMaxWidth().padding(15.dp),
                    color = White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Rendered only when the caller allows leaving without choosing, which SupportDialog ties
        // to the user having earlier messages.
        if (canContinue) { item { TextButton(onContinue, enabled = enabled) { Text("Далее") } } }
    }
}

/**
 * Top bar with an optional back button, a fixed small caption with the dynamic title, and refresh
 * and close actions.
 */
@Composable
private fun SupportHeader(
    title: String,
    showBack: Boolean,
    loading: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().border(0.dp, Color.Transparent).padding(14.dp, 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (showBack) TextButton(onBack) { Text("<") }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text("LMAO SUPPORT", color = LmaoOrange, fontSize = 9.sp, fontWeight = FontWeight.Black)
            Text(title, color = White, fontSize = 19.sp, fontWeight = FontWeight.Black, maxLines = 1)
        }
        // Refresh is disabled while loading, so repeated taps cannot start overlapping reloads.
        // Close is always available.
        TextButton(onRefresh, enabled = !loading) { Text("↻") }
        TextButton(onDismiss) { Text("✕") }
    }
}

/**
 * Shown when there is no profile. The only action hands control to the caller through
 * onOpenAccount.
 */
@Composable
private fun SupportLoginRequired(onOpenAccount: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(58.dp).clip(RoundedCornerShape(18.dp)).background(LmaoOrange.copy(.12f)),
            contentAlignment = Alignment.Center,
        ) { Text("?", color = LmaoOrange, fontSize = 24.sp, fontWeight = FontWeight.Black) }
        Spacer(Modifier.height(15.dp))
        Text("Войдите в LMAO ID", color = White, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text(
            "Так переписка сохранится на всех ваших устройствах.",
            modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
            color = Muted,
            fontSize = 12.sp,
        )
        Button(
            onClick = onOpenAccount,
            colors = ButtonDefaults.buttonColors(containerColor = LmaoOrange, contentColor = Ink),
        ) { Text("Открыть") }
    }
}

/**
 * Admin list of conversations. Tapping an entry passes its account id up as the new selection,
 * which switches SupportDialog into chat mode.
 */
@Composable
private fun SupportInbox(
    inbox: List<SupportConversationSummary>,
    onSelectConversation: (String?) -> Unit,
) {
    if (inbox.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Новых обращений пока нет", color = Muted, fontSize = 13.sp)
        }
    } else {
        LazyColumn(
            Modifier.fillMaxSize().padding(12.dp, 0.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // One row per account id; two summaries with the same account id would collide as
            // duplicate keys.
            items(inbox, key = { it.account.id }) { item ->
                val label = item.category ?: "Без темы"
                Surface(
                    onClick = { onSelectConversation(item.account.id) },
                    shape = RoundedCornerShape(14.dp),
                    color = White.copy(.06f),
                    border = BorderStroke(1.dp, White.copy(.08f)),
                ) {
                    Column(Modifier.fillMaxWidth().padding(11.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                Text(item.account.email, color = White, fontWeight = FontWeight.Black, fontSize = 12.sp)
                                Text(label, color = LmaoOrange, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                            // The unread badge appears only for a positive count, so zero or
                            // negative values show nothing.
                            if (item.unreadCount > 0) {
                                Text(
                                    item.unreadCount.toString(),
                                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(LmaoOrange).padding(horizontal = 6.dp, vertical = 2.dp),
                                    color = Ink,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Black,
                                )
                            }
                        }
                        // The preview is omitted when there is no last message. An attachment with
                        // no text is shown as the photo icon plus the "Фото" fallback.
                        item.lastMessage?.let { message ->
                            Row(
                                Modifier.padding(top = 5.dp),
                                horizontalArrangement = Arrangement.spacedBy(7.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                if (message.hasAttachment) Icon(Icons.Outlined.Photo, null, tint = Muted, modifier = Modifier.size(13.dp))
                                Text(message.content ?: "Фото", color = Muted, maxLines = 2, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Message list with bubbles aligned by sender. It auto-scrolls to the newest message and shows a
 * hint instead of the list when empty.
 */
@Composable
private fun SupportChat(
    messages: List<SupportMessage>,
    isAdmin: Boolean,
    accountEmail: String?,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // Keyed on the count, so it scrolls to the last item when the chat first appears and whenever
    // messages are added or removed. A change that keeps the count the same does not scroll.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    if (messages.isEmpty()) {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                "Сообщений пока нет. Напишите нам прямо здесь.",
                color = Muted,
                fontSize = 12.sp,
            )
        }
    } else LazyColumn(
        modifier.fillMaxWidth().padding(14.dp, 0.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(messages, key = { it.id }) { message ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = if (message.isFromSupport(isAdmin)) Arrangement.Start else Arrangement.End) {
                Column(
                    Modifier
                        .widthIn(max = 280.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (message.isFromSupport(isAdmin)) White.copy(.07f) else LmaoOrange.copy(.16f))
                        .border(1.dp, White.copy(.09f), RoundedCornerShape(16.dp))
                        .padding(11.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // For admins, non-support messages carry the account email as a sender tag.
                    // The check uses isFromSupport(true) so the tag follows the admin perspective;
                    // a null or blank email hides the tag.
                    if (isAdmin && !message.isFromSupport(true) && !accountEmail.isNullOrBlank()) {
                        Text(accountEmail, color = LmaoOrange, fontSize = 9.sp, fontWeight = FontWeight.Black)
                    }
                    if (message.hasAttachment) Icon(Icons.Outlined.Photo, null, tint = Muted, modifier = Modifier.size(16.dp))
                    message.content?.let { Text(it, color = White, fontSize = 12.sp, lineHeight = 17.sp) }
                    // The time line is dropped when the timestamp cannot be formatted.
                    val time = formatSupportTime(message.createdAt)
                    if (time.isNotBlank()) Text(time, color = Muted, fontSize = 9.sp)
                }
            }
        }
    }
}

/**
 * Parses an ISO-8601 instant and formats it as day, abbreviated month, hours and minutes in the
 * device time zone, with month names from the default locale. runCatching turns any parse or
 * format failure into an empty string, which the chat treats as "no time".
 */
internal fun formatSupportTime(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("dd MMM, HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(value))
}.getOrDefault("")
