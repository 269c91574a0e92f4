/*
 * Declares the fixed set of app pages, ending with Logout, as an enum.
 */
package com.draterex.app

enum class AppPage {
    Home, Sales, Transactions, Statistics, RemoteAccess, PilotConnect, Bundles, FallbackPlans,
    Tokens, QuickDial, ScheduleOrder, SiteLink, AutoReplies, Connect, Community, Contacts,
    Settings, Updates, Logout
}
