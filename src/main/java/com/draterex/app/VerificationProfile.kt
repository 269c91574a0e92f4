/*
 * Holds whether verification is on and its template; by default it is off and the template is
 * blank.
 */
package com.draterex.app

data class VerificationProfile(val enabled: Boolean = false, val template: String = "")
