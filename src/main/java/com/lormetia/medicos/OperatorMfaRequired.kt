package com.lormetia.medicos

/**
 * Signals that a Super Admin sign-in waits for the code of [challenge].
 */
class OperatorMfaRequired(val challenge: OperatorMfaChallenge) :
    Exception("Security check pending")
