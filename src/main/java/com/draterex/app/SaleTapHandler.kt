package com.draterex.app

// Forwards a tap on a row to the transaction callback with that row's sale.
private class SaleTapHandler(
    private val onTransaction: (Sale) -> Unit,
    private val sale: Sale,
) : () -> Unit {
    /**
     * The sale is fixed when the handler is built, not looked up at tap time.
     */
    override fun invoke() = onTransaction(sale)
}
