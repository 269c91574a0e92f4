package com.draterex.app

/** Revision of a history snapshot, or the list itself when it is not one. */
val List<Sale>.historyRevision: Any
    get() = (this as? HistorySnapshot<Sale>)?.revision ?: this
