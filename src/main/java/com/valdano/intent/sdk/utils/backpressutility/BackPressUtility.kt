/*
 * Routes back presses through nested fragments. In onAttach, a fragment that is a
 * BackPressListener registers this utility with the nearest RegisterBackPressListener: its parent
 * fragment first, then its context, then its activity. Child fragments register with this utility
 * the same way. onBackPressed therefore walks the tree top-down, and onDetach undoes the
 * registration.
 */
package com.valdano.intent.sdk.utils.backpressutility

import androidx.fragment.app.Fragment

class BackPressUtility : BackPressListener, RegisterBackPressListener {
    private var childBackPressListener: ArrayList<BackPressListener> = ArrayList()
    private var parentBackPressRegisterInterface: RegisterBackPressListener? = null
    private var backPressListener: BackPressListener? = null

    /**
     * Throws ClassCastException if the fragment is not a BackPressListener or if no parent
     * implements RegisterBackPressListener.
     */
    fun onAttach(fragment: Fragment) {
        if (fragment is BackPressListener) {
            backPressListener = fragment
            parentBackPressRegisterInterface = when {
                fragment.parentFragment is RegisterBackPressListener -> {
                    fragment.parentFragment as RegisterBackPressListener
                }
                fragment.context is RegisterBackPressListener -> {
                    fragment.context as RegisterBackPressListener
                }
                fragment.activity is RegisterBackPressListener -> {
                    fragment.activity as RegisterBackPressListener
                }
                else -> throw ClassCastException(
                    fragment.context?.javaClass?.name + " must implement " + RegisterBackPressListener::class.java.canonicalName
                )
            }
            // The utility registers itself, not the fragment, so a press forwarded by the parent
            // also reaches this fragment's children.
            parentBackPressRegisterInterface?.registerBackPressListener(this)
        } else {
            throw ClassCastException(
                fragment.context?.javaClass?.name + " must implement " +
                        BackPressListener::class.java.canonicalName
            )
        }
    }

    override fun onBackPressed(): Boolean {
        // Every child is given the back press; the own listener only runs if none handled it
        var anyListenerHandled = false
        for (i in 0 until childBackPressListener.size) {
            if (childBackPressListener[i].onBackPressed()) {
                anyListenerHandled = true
            }
        }
        // For example, with two children where only the second returns true, the result is true
        // and the own listener is skipped. With no children, it returns the own listener's result,
        // or false if that listener is unset.
        return if (anyListenerHandled) true else backPressListener?.onBackPressed() ?: false
    }

    override fun registerBackPressListener(backPressListener: BackPressListener) {
        childBackPressListener.add(backPressListener)
    }

    override fun unRegisterBackPressListener(backPressListener: BackPressListener) {
        childBackPressListener.remove(backPressListener)
    }

    /**
     * After this, the parent stops forwarding presses here and no child is reached.
     */
    fun onDetach() {
        childBackPressListener.clear()
        parentBackPressRegisterInterface?.unRegisterBackPressListener(this)
    }
}
