package com.sydeRo.app.ui

/**
 * Does nothing; fits wherever a () -> Unit callback must be supplied.
 */
private object AboutDialogNoOp2 : () -> Unit {
    override fun invoke() {
    }
}
