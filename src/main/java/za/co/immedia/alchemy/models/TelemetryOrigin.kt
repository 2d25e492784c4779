/*
 * Lists the fixed set of origin values a telemetry record can carry; declaration order fixes each
 * constant's ordinal.
 */
package za.co.immedia.alchemy.models

enum class TelemetryOrigin {
    SmartBillboard,
    LiveStream,
    PreRoll,
    Podcast,
    MixedContentItem,
    General,
    PushNotification,

    MessageTab,
    RewindTab,
    MixedTab,
    ChatGroup,

    Generic,
    NoticeBoard,
    Notice, MyPlayList, MyQueue,
}
