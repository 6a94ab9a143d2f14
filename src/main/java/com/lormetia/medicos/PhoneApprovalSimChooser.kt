/*
 * Acts as a function object that forwards to showPhoneApprovalActive. Because the Ref boxes are
 * shared, each call reads their current contents.
 */
package com.lormetia.medicos

import kotlin.jvm.internal.Ref

internal class PhoneApprovalSimChooser(
    private val closed: Ref.BooleanRef,
    private val activity: MainActivity,
    private val stillCurrent: () -> Boolean,
    private val factor: Ref.ObjectRef<PhoneApprovalChallenge>,
) : () -> Boolean {
    override fun invoke(): Boolean =
        showPhoneApprovalActive(closed, activity, stillCurrent, factor)
}
