/*
 * Pairs a reply kind with the sale it concerns.
 */
package com.draterex.app

data class ReplyEvent(val kind: ReplyKind, val sale: Sale)
