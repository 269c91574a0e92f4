/*
 * Lists the kinds of customer reply. Each has a display title and a default message template with
 * brace placeholders such as {firstname}, {offer} and {scheduled_time}. Every template ends with
 * Ref: {txnId}.
 */
package com.draterex.app

enum class ReplyKind(val title: String, val defaultTemplate: String) {
    Successful("Successful",
        "Hi {firstname}, your {offer} for {phone} was successful. Ref: {txnId}."),
    Failed("Failed",
        "Hi {firstname}, your {offer} request failed. Please contact us. Ref: {txnId}."),
    Scheduled("Scheduled",
        "Hi {firstname}, your {offer} is scheduled for {scheduled_time}. Ref: {txnId}."),
    /**
     * Unavailable and Paused use {amount} after Ksh and contain no {offer} placeholder.
     */
    Unavailable("Unavailable offers",
        "Hi {firstname}, no offer is available for your Ksh {amount} payment. Please contact us. Ref: {txnId}."),
    Disabled("Disabled offers",
        "Hi {firstname}, {offer} is currently inactive. {alternative} Ref: {txnId}."),
    AlreadyRecommended("Already recommended offers",
        "Hi {firstname}, your number is already recommended for {offer}. Ref: {txnId}."),
    Paused("App paused/stopped",
        "Hi {firstname}, processing is paused. Your Ksh {amount} payment is recorded. Ref: {txnId}."),
    OutsideHours("Outside available hours",
        "Hi {firstname}, {offer} is outside its available hours. It is scheduled for {scheduled_time}. Ref: {txnId}."),
    /**
     * This template uses {requested_offer} and {alternative_offer} instead of {offer}.
     */
    AlternativeOffer("Alternative offers",
        "Hi {firstname}, {requested_offer} is outside its available hours, so you get {alternative_offer} instead. Ref: {txnId}.")
}
