/*
 * Checks that PaymentParser reads the personal, till and paybill payment SMS layouts, and that it
 * returns null for a zero amount or unrelated text.
 */
package com.draterex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PaymentParserTest {
    @Test
    fun readsEachLayoutAndRejectsZero() {
        val personal = PaymentParser.parse(
            "QAB1CD2EF3 Confirmed. You have received Ksh1,250.50 from JANE DOE 254712345678 on 3/4/25 at 10:15 AM. New M-PESA balance is Ksh2,000.00",
        )
        // Amounts are kept in cents and numbers in local form: Ksh1,250.50 becomes 125050 and
        // 254712345678 becomes 0712345678.
        assertEquals(ParsedPayment("QAB1CD2EF3", 125050, "0712345678", "JANE DOE"), personal)
        assertEquals("mpesa", PaymentParser.type("QAB1CD2EF3 Confirmed. You have received Ksh50.00 from A B 0712345678 on 3/4/25 at 1:05 PM. New M-PESA balance is Ksh1"))

        val till = PaymentParser.parse(
            "TIL1234567 Confirmed. on 3/4/25 at 9:00 AM Ksh20.00 received from 0722000111 JOHN K. New Account balance is Ksh100.00",
        )
        assertEquals(ParsedPayment("TIL1234567", 2000, "0722000111", "JOHN K"), till)

        val paybill = PaymentParser.parse(
            "PBL1234567 Confirmed. on 3/4/25 at 9:00 AM Ksh99.00 received from MARY W 0733000111. Account Number 0799000222 New Utility balance is Ksh5.00",
        )
        // For paybill the phone is taken from the Account Number, not from the sender 0733000111.
        assertEquals("0799000222", paybill?.phone)

        // Ksh0.00 parses to null rather than to a zero payment.
        assertNull(PaymentParser.parse("ZER0000000 Confirmed. You have received Ksh0.00 from X Y 0712345678 on 3/4/25 at 1:05 PM. New M-PESA balance is Ksh1"))
        assertNull(PaymentParser.parse("Hello there"))
    }
}
