package common.core.app.ui.my.adapter

// The followed list shows the same rows as the fans list.
typealias FollowedAdapter = FansAdapter
