package za.co.immedia.alchemy.ui.chat.information

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.di.AlchemyModule
import za.co.immedia.alchemy.di.ChatModule
import za.co.immedia.alchemy.di.interfaces.DaggerChatComponent
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.widgets.CustomImageOverlayView

class ChatMessageKtFragment : BaseFragment(), ChatView,
    ChatAdapterK.ChatInteractionInterface,
    CustomImageOverlayView.ImagePreviewListener,
    ReactionAdapterK.ReactionSelectedListener {

    internal var binding: FragmentChatBinding? = null
    private var rxPermissions: RxPermissions? = null
    private var bundle: Bundle? = null
    private var activity: Activity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies to the whole host activity window, so the layout shrinks to fit above the soft
        // keyboard instead of being covered by it.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        activity = requireActivity()
        // Injection runs in onCreate, so injected members are ready before onCreateView and any
        // later callback.
        DaggerChatComponent.builder()
                .alchemyComponent(App.getInstance().component)
                .alchemyModule(AlchemyModule(context))
                .chatModule(ChatModule(this))
                .build().inject(this)

        if (activity != null) {
            if (activity?.intent != null) {
                // Prefer the launching intent's extras, fall back to the fragment arguments
                if (activity?.intent?.extras != null) {
                    bundle = activity?.intent?.extras
                } else {
                    bundle = arguments
                }
                if (activity != null && bundle != null) {
                    // Returns null when the key is absent, which leaves the action bar with no
                    // title.
                    val chatGroupTitle = bundle!!.getString("extra_chat_group_name")
                    // The cast throws ClassCastException if the host activity is not an
                    // AppCompatActivity.
                    if (activity != null && (activity as AppCompatActivity).supportActionBar != null) {
                        (activity as AppCompatActivity).supportActionBar?.title = chatGroupTitle
                    }
                }
            }
        }
        rxPermissions = RxPermissions(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Passing false for attachToParent is required because the fragment manager attaches the
        // returned view itself.
        binding = FragmentChatBinding.inflate(inflater, container, false)
        return binding!!.root
    }

}
