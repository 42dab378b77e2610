/*
 * Hosts UnitsFragment with the selection mode given in the launching intent. The activity closes
 * as soon as a SelectedUnitEvent arrives on RxBus. The bus subscription is held in disposables and
 * cleared in onDestroy, so events stop reaching the activity after it is gone.
 */
package uae.unilabs.ui.units

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import uae.unilabs.R
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.SelectedUnitEvent
import uae.unilabs.utils.Constants.UnitSelectionMode
import uae.unilabs.utils.extension.makeStatusBarTransparent

class UnitsActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_SELECTION_MODE = "extra_selection_mode"
        fun getIntent(context: Context, mode: UnitSelectionMode) =
            Intent(context, UnitsActivity::class.java).apply {
                putExtra(EXTRA_SELECTION_MODE, mode)
            }
    }

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        setContentView(R.layout.activity_units)

        // A missing extra, or one of another type, falls back to FAVORITE.
        val selectionMode: UnitSelectionMode =
            intent?.extras?.get(EXTRA_SELECTION_MODE) as? UnitSelectionMode
                ?: UnitSelectionMode.FAVORITE

        // The event's content is ignored: any selected-unit event closes the screen. It is
        // observed on the main thread because finish must run there.
        RxBus.listen(SelectedUnitEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleSelectedUnitEvent() }
            .addTo(disposables)

        // The fragment is added on the first onCreate; on recreation the fragment manager restores
        // it. commitAllowingStateLoss avoids a crash if the state has already been saved.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .add(R.id.container, UnitsFragment.newInstance(true, selectionMode))
            .commitAllowingStateLoss()
    }

    override fun onDestroy() {
        // clear disposes the bus subscription but leaves the container usable.
        disposables.clear()
        super.onDestroy()
    }

    private fun handleSelectedUnitEvent() {
        finish()
    }
}
