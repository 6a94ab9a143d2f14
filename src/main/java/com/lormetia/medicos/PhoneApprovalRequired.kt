package com.lormetia.medicos

/**
 * Signals that sign-in is waiting for phone verification of [factor].
 */
class PhoneApprovalRequired(val factor: PhoneApprovalChallenge) :
    Exception("Phone verification pending")
