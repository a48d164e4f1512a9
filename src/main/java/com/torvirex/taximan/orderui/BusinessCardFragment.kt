/*
 * Displays a business card: a profile picture, the session user's name, a branding text chosen by
 * build type, and the free/busy button. The BtnFreeBusyDelegate is created in onCreate, and each
 * later lifecycle callback is forwarded to it after the super call. onActivityCreated starts
 * polling lookups for each view, fills the views in their callbacks, and then lets the delegate
 * wire the button.
 */
package com.torvirex.taximan.orderui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment

import com.torvirex.taximan.Application
import com.torvirex.taximan.BuildConfig
import com.torvirex.taximan.R

class BusinessCardFragment : Fragment() {

    /**
     * Set in onCreate, which runs before every other callback that forwards to it.
     */
    lateinit var btnFreeBusyDelegate: BtnFreeBusyDelegate



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        btnFreeBusyDelegate = BtnFreeBusyDelegate(this)
        btnFreeBusyDelegate.onCreate()


        setHasOptionsMenu(false);
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_business_card, container, false)

        return rootView
    }


    override fun onResume() {
        super.onResume()
        btnFreeBusyDelegate.onResume()


    }
    override fun onDetach() {
        super.onDetach()
        btnFreeBusyDelegate.onDetach()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        btnFreeBusyDelegate.onDestroyView()

    }
    override fun onPause() {
        super.onPause()
        btnFreeBusyDelegate.onPause()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        // If the fragment is not attached to an activity, every view lookup and the delegate call
        // are skipped.
        with (activity) {
            if (this != null) {

                    // The activity is the context for loading the profilepic drawable through
                    // AppCompatResources.
                    Util.findViewByIdWithPolling(
                        fragment = this@BusinessCardFragment,
                        id = R.id.imageView2,
                        cb = object : Util.SimpleResultCallback<ImageView, Fragment> {
                            override fun onResult(view: ImageView, fragment: Fragment) {
                                view.setImageDrawable(
                                    AppCompatResources.getDrawable(
                                        this@with,
                                        R.drawable.profilepic
                                    )
                                )

                            }

                            override fun onFinished() {
                            }

                        })

            Util.findViewByIdWithPolling(
                fragment = this@BusinessCardFragment,
                id = R.id.username ,
                cb = object : Util.SimpleResultCallback<TextView, Fragment> {
                    override fun onResult(view: TextView, fragment: Fragment) {
                        view.apply {
                            // A missing session yields null, which TextView shows as empty text.
                            this.text = Application.getInstance().session?.getString("name")
                        }

                    }

                    override fun onFinished() {
                    }

                })
            Util.findViewByIdWithPolling(
                fragment = this@BusinessCardFragment,
                id= R.id.branding,
                cb =
                object : Util.SimpleResultCallback<TextView, Fragment> {
                override fun onResult(view: TextView, fragment: Fragment) {
                    view.apply {
                        // demo and debug map to demo_test_branding and production to its own
                        // string. debug2 and every other build type map to branding_placeholder_2.
                        when (BuildConfig.BUILD_TYPE) {
                            "demo", "debug" -> {
                                setText(R.string.demo_test_branding)
                            }
                            "debug2"->{
                                setText(R.string.branding_placeholder_2)
                            }
                            "production"->{
                                setText(R.string.vayyar_org)
                            }
                            else->{
                                setText(R.string.branding_placeholder_2)
                            }

                        }


                    }
                }

                override fun onFinished() {
                }
            })


                // Called last, and only when the activity is non-null, after the three view
                // lookups have been started.
                btnFreeBusyDelegate.onActivityCreated()



            }
        }


    }




}
