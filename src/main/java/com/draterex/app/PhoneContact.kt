package com.draterex.app

/** A phone contact: its normalized number and its name. */
data class PhoneContact(val phone: String, val name: String)
