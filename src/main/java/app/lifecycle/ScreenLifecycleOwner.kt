/*
 * Gives a Voyager screen its own lifecycle, ViewModel store and saved-state registry, and supplies
 * them to the screen's content through composition locals. Each composition records the first
 * context and parent lifecycle owner it sees. It then runs performCreate, which restores state and
 * sends ON_CREATE once, and ties a ScreenLifecycleObserver to the parent so that later parent
 * events are mirrored here. onDispose clears the ViewModels and sends ON_DESTROY, unless the
 * hosting activity is only changing configuration. The default factory and creation extras look up
 * the Application behind the stored context.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSavedStateRegistryOwner
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.SAVED_STATE_REGISTRY_OWNER_KEY
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.VIEW_MODEL_STORE_OWNER_KEY
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.enableSavedStateHandles
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import cafe.adriel.voyager.core.lifecycle.ScreenLifecycleOwner as VoyagerScreenLifecycleOwner
import cafe.adriel.voyager.core.screen.Screen
import java.util.concurrent.atomic.AtomicReference

internal class ScreenLifecycleOwner :
    VoyagerScreenLifecycleOwner,
    LifecycleOwner,
    ViewModelStoreOwner,
    SavedStateRegistryOwner,
    HasDefaultViewModelProviderFactory {
    /**
     * Shared with ScreenLifecycleObserver, which pushes the parent's events into it.
     */
    val lifecycleRegistry = LifecycleRegistry(this)
    override val viewModelStore = ViewModelStore()
    /**
     * Filled by compareAndSet on the first composition and cleared in onDispose(), so only the first
     * context seen is kept.
     */
    private val context = AtomicReference<Context>()
    /**
     * The first LocalLifecycleOwner seen. performCreate reads it to find the lifecycle to observe.
     */
    private val parentLifecycleOwner = AtomicReference<LifecycleOwner>()

    @Suppress("LeakingThis")
    val savedStateController = SavedStateRegistryController.create(this)
    /**
     * Snapshot state that guards performCreate, so state restore and ON_CREATE happen once per
     * owner.
     */
    private val createdFlag = mutableStateOf(false)

    /**
     * performAttach must run before performRestore in performCreate. enableSavedStateHandles needs
     * the lifecycle still INITIALIZED or CREATED, which holds here because no event has been sent
     * yet.
     */
    init {
        savedStateController.performAttach()
        enableSavedStateHandles()
    }

    @Composable
    override fun ProvideBeforeScreenContent(
        provideSaveableState: @Composable (suffixKey: String, content: @Composable () -> Unit) -> Unit,
        content: @Composable () -> Unit,
    ) {
        // Running inside the "lifecycle" suffix scope ties the rememberSaveable Bundle in
        // performCreate to this screen's saveable state.
        provideSaveableState("lifecycle") {
            context.compareAndSet(null, LocalContext.current)
            parentLifecycleOwner.compareAndSet(null, LocalLifecycleOwner.current)
            performCreate(this)
            // Content that calls viewModel() or uses a saved-state owner binds to this screen
            // rather than to the outer owner.
            CompositionLocalProvider(
                LocalLifecycleOwner provides this,
                LocalViewModelStoreOwner provides this,
                LocalSavedStateRegistryOwner provides this,
            ) {
                content()
            }
        }
    }

    override fun onDispose(screen: Screen) {
        // getAndSet(null) makes any later onDispose return at once until a composition stores a
        // context again.
        var current: Context = context.getAndSet(null) ?: return
        // Unwraps the context until an activity is found.
        while (current !is Activity && current is ContextWrapper) {
            current = current.baseContext
        }
        val activity = current as? Activity
        // On a configuration change, the ViewModels and lifecycle state are kept. The context is
        // still cleared, so the next composition stores the new activity's context.
        if (activity != null && activity.isChangingConfigurations) return
        viewModelStore.clear()
        DESTROY_EVENTS.forEach { event -> lifecycleRegistry.handleLifecycleEvent(event) }
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateController.savedStateRegistry

    /**
     * Built again on each read. The application argument is null while no context is stored.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() =
            SavedStateViewModelFactory(
                context
                    .get()
                    ?.applicationContext
                    ?.let { appContext ->
                        var current: Context = appContext
                        // Unwraps an application context that is a wrapper. A context that is
                        // neither an Application nor a wrapper gives null.
                        while (current !is Application && current is ContextWrapper) {
                            current = current.baseContext
                        }
                        current as? Application
                    },
                this,
            )

    override val defaultViewModelCreationExtras: CreationExtras
        get() =
            MutableCreationExtras().also { extras ->
                context
                    .get()
                    ?.applicationContext
                    ?.let { appContext ->
                        var current: Context = appContext
                        while (current !is Application && current is ContextWrapper) {
                            current = current.baseContext
                        }
                        current as? Application
                    }?.let { application ->
                        extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] = application
                    }
                // These keys let SavedStateHandle creation find this owner as both the registry
                // owner and the store owner.
                extras[SAVED_STATE_REGISTRY_OWNER_KEY] = this
                extras[VIEW_MODEL_STORE_OWNER_KEY] = this
            }

    companion object {
        private val CREATE_EVENTS = arrayOf(Lifecycle.Event.ON_CREATE)
        private val START_RESUME_EVENTS = arrayOf(
            Lifecycle.Event.ON_START,
            Lifecycle.Event.ON_RESUME,
        )
        private val PAUSE_STOP_EVENTS = arrayOf(
            Lifecycle.Event.ON_PAUSE,
            Lifecycle.Event.ON_STOP,
        )
        private val DESTROY_EVENTS = arrayOf(Lifecycle.Event.ON_DESTROY)

        /**
         * Called on every composition. The createdFlag test makes the restore and ON_CREATE run
         * once, and the inner check throws if the inner function is ever reached a second time.
         */
        @Composable
        fun performCreate(screen: ScreenLifecycleOwner) {
            // rememberSaveable returns the same Bundle across recompositions and saved-state
            // restores.
            val savedState = rememberSaveable { Bundle() }
            if (!screen.createdFlag.value) {
                fun performCreate(bundle: Bundle) {
                    check(!screen.createdFlag.value) { "onCreate already called" }
                    screen.createdFlag.value = true
                    // Restore runs before ON_CREATE, so the registry already holds its state when
                    // CREATED observers run.
                    screen.savedStateController.performRestore(bundle)
                    CREATE_EVENTS.forEach { event ->
                        screen.lifecycleRegistry.handleLifecycleEvent(event)
                    }
                }
                performCreate(savedState)
            }
            // Keyed on screen, so one observer is attached while the screen stays composed. Adding
            // it to a parent that is already resumed replays ON_START and ON_RESUME to it.
            DisposableEffect(screen) {
                val observer = ScreenLifecycleObserver(screen, savedState)
                val parentLifecycle = screen.parentLifecycleOwner.get()?.lifecycle
                parentLifecycle?.addObserver(observer)
                onDispose {
                    // Removal stops the mirroring but does not move the screen's own lifecycle.
                    parentLifecycle?.removeObserver(observer)
                }
            }
        }
    }
}
