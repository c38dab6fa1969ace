package com.app.kclatinopremium.ui

// Returns null for every item.
object ChannelListItemKeyDefault : (Any) -> Any? {
    /**
     * Matches the (Any) -> Any? shape that ChannelListItemContentType takes.
     */
    public override fun invoke(item: Any):
        Any? = null
}
