/*
 * Shows the alarm list in a RecyclerView and routes every edit through a presenter that shares the
 * adapter's alarm list. Row actions from the adapter open a time picker, a label dialog or the
 * system ringtone picker. Their results come back through onTimeSet, onActivityResult or
 * onRequestPermissionsResult and are passed to presenter update methods. Two ids, expandedAlarm
 * and alarmToUpdate, hold pending work across reloads, permission prompts and instance save and
 * restore. onCreateView must run before onActivityCreated, because the latter casts the item
 * animator installed there and builds the adapter and presenter.
 */
package com.nordetra.nightclock.alarmmanager

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.trello.rxlifecycle.components.support.RxFragment
import com.nordetra.nightclock.DividerItemDecoration
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.AlarmTone
import com.nordetra.nightclock.applyTranslationZ
import com.nordetra.nightclock.content.AlarmRepository
import com.nordetra.nightclock.content.alarmStore
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.hasPermission
import com.nordetra.nightclock.widget.LabelDialogFragment
import com.nordetra.nightclock.widget.TimePickerDialog
import com.jakewharton.rxrelay.BehaviorRelay
import fragment.ext.withArguments
import app.lifecycle.LifecycleTransformer
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip
import rx.Observable
import app.util.ToastHelper
import app.util.showSafely

@Suppress("MemberVisibilityCanBePrivate")
class AlarmsFragment : RxFragment(), AlarmsAdapter.AlarmActionListener, AlarmsContract.View,
        TimePickerDialog.Listener {

    /**
     * Emits true while the first visible row is position 0. As a BehaviorRelay it replays the
     * latest value to each new subscriber of scrollStateObservable.
     */
    private val scrollState = BehaviorRelay.create<Boolean>()

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AlarmsAdapter
    private lateinit var presenter: AlarmsContract.Presenter

    /**
     * Id of an alarm to select and scroll to once it can be found in the adapter, or -1 for none.
     * It comes from the launch intent, saved state or onAlarmInserted, and onAlarmsLoaded clears
     * it.
     */
    private var expandedAlarm = -1L
    /**
     * Id of the alarm whose ringtone is being picked. It is kept through the permission prompt and
     * the picker activity and saved with instance state, so the result can be applied after either
     * round trip.
     */
    private var alarmToUpdate = -1L

    val scrollStateObservable: Observable<Boolean>
        get() = scrollState.asObservable()

    /**
     * When selectAlarm returns null, the id is parked in expandedAlarm so onAlarmsLoaded tries the
     * selection again after the next load.
     */
    override fun onAlarmInserted(alarmId: Long) {
        if (adapter.selectAlarm(alarmId, true) == null) {
            expandedAlarm = alarmId
        }
    }

    /**
     * The pending id is cleared only when a position is found, so it stays pending across loads
     * until the alarm appears.
     */
    override fun onAlarmsLoaded() {
        if (expandedAlarm >= 0) {
            val position = adapter.selectAlarm(expandedAlarm)
            if (position != null) {
                recyclerView.scrollToPosition(position)
                expandedAlarm = -1
            }
        }
    }

    override fun notifyItemChanged(position: Int) {
        adapter.notifyItemChanged(position)
    }

    override fun showAlarm(alarm: Alarm) {
        ToastHelper.showToast(context, alarm.getRemainingText(resources))
    }

    /**
     * The picker targets this fragment, and its result returns through onTimeSet as a
     * TimePickerDialog.Listener, not through onActivityResult.
     */
    override fun onAlarmOpened(alarm: Alarm) {
        TimePickerDialog.newInstance(alarm.alarmId).apply {
            setTargetFragment(this@AlarmsFragment, 0)
            showSafely(this@AlarmsFragment.fragmentManager)
        }
    }

    override fun onTimeSet(alarmId: Long, hour: Int, minute: Int) {
        presenter.updateAlarmTime(alarmId, hour, minute)
    }

    /**
     * Request code 1 must stay equal to REQUEST_LABEL, or onActivityResult will not read the
     * returned "alarm_id" and "label" extras.
     */
    override fun onLabelClicked(alarm: Alarm) {
        LabelDialogFragment().withArguments(
                "label" to alarm.label.orEmpty(),
                "alarm_id" to alarm.alarmId).apply {
            setTargetFragment(this@AlarmsFragment, 1)
            showSafely(this@AlarmsFragment.fragmentManager)
        }
    }

    /**
     * The id is stored before the permission check, so that after a grant
     * onRequestPermissionsResult can look the alarm up again and call this method a second time.
     */
    override fun onRingtoneClicked(alarm: Alarm) {
        alarmToUpdate = alarm.alarmId

        if (!activity.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    REQUEST_PERMISSION_READ_STORAGE)
        } else {
            // An alarm without its own ringtone opens the picker on the system default alarm
            // sound.
            val currentTone = alarm.ringtone?.parsedUri ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtras(bundleOf(
                            RingtoneManager.EXTRA_RINGTONE_TYPE to RingtoneManager.TYPE_ALARM,
                            RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT to true,
                            RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT to true,
                            RingtoneManager.EXTRA_RINGTONE_EXISTING_URI to currentTone))

            // A ringtone string saved in app preferences is offered as the picker's default entry.
            // If none is saved, the extra is left out.
            AppPreferences.getInstance(activity).ringtone.get()?.let {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(it))
            }

            startActivityForResult(intent, REQUEST_RINGTONE)
        }
    }

    /**
     * Undo saves the same Alarm object again through the presenter.
     */
    override fun showAlarmDeleted(alarm: Alarm) {
        Snackbar
                .make(recyclerView, getString(R.string.alarm_dismissed, alarm.getDisplayLabel(activity)), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo_dismiss) { presenter.saveAlarm(alarm) }
                .show()
    }

    /**
     * The list scrolls only when the position lies outside the visible range. For example, with
     * rows 3 to 8 visible, position 10 or 1 scrolls and position 5 does not.
     */
    override fun onAlarmSelected(position: Int) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        if (layoutManager.findFirstVisibleItemPosition() > position) {
            recyclerView.smoothScrollToPosition(position)
        } else if (layoutManager.findLastVisibleItemPosition() < position) {
            recyclerView.smoothScrollToPosition(position)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_RINGTONE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The uri is null when data is null or carries no picked-uri extra, and it is
                    // passed to AlarmTone.parse unchanged.
                    val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                    presenter.updateAlarmSound(alarmToUpdate, AlarmTone.parse(uri))
                }
                // The id is reset whatever the result code, so a cancelled pick also ends the
                // pending update.
                alarmToUpdate = -1
            }

            REQUEST_LABEL -> {
                // A result without "alarm_id" reaches the presenter as -1.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    presenter.updateAlarmLabel(
                            data.getLongExtra("alarm_id", -1),
                            data.getStringExtra("label"))
                }
            }

            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_PERMISSION_READ_STORAGE -> {
                // If the alarm is no longer in the adapter list, or the grant was refused, the
                // ringtone flow simply stops.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    adapter.alarms.firstOrNull { it.alarmId == alarmToUpdate }?.let { onRingtoneClicked(it) }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The bottom padding is the 56 dp fab plus its margin above and below. For example, at 2x
     * density with a 32 px margin it is 112 + 64 = 176 px.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.alarms_fragment, container, false).also {
            recyclerView = it.findViewById(R.id.recycler_view)
            recyclerView.layoutManager = LinearLayoutManager(activity)

            // Without change animations, notifyItemChanged rebinds the same ViewHolder and does
            // not cross-fade two copies of the row.
            recyclerView.setItemAnimator(AlarmItemAnimator().apply { supportsChangeAnimations = false })
            recyclerView.addItemDecoration(DividerItemDecoration(activity))
            ItemTouchHelper(SwipeCallback()).attachToRecyclerView(recyclerView)

            // Adjust padding so the fab doesn't cover any alarms
            recyclerView.setPadding(
                    recyclerView.paddingLeft,
                    recyclerView.paddingTop,
                    recyclerView.paddingRight,
                    activity.dip(56) +
                            (resources.getDimensionPixelSize(R.dimen.fab_default_margin) * 2))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        registerForContextMenu(recyclerView)
        // Relies on onCreateView having installed an AlarmItemAnimator.
        val animator = recyclerView.itemAnimator as AlarmItemAnimator

        adapter = AlarmsAdapter(activity, this@AlarmsFragment, animator)
        // The presenter receives adapter.alarms itself, so both work on one list. The adapter gets
        // its presenter reference only afterwards.
        presenter = AlarmsPresenter(
                this@AlarmsFragment,
                LifecycleTransformer.forFragment(this),
                alarmStore,
                AppPreferences.getInstance(activity),
                adapter.alarms)

        adapter.presenter = presenter
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(ScrollStateListener())

        // A fresh start takes the alarm to show from the launching intent's "extra_alarm_id". A
        // restore takes both pending ids from saved state.
        if (savedInstanceState == null) {
            expandedAlarm = activity.intent.getLongExtra("extra_alarm_id", -1)
        } else {
            expandedAlarm = savedInstanceState.getLong("expanded_alarm", -1)
            alarmToUpdate = savedInstanceState.getLong("alarmToUpdate", -1)
        }
    }

    override fun onResume() {
        super.onResume()
        // The alarms are reloaded on every resume, not only on creation.
        presenter.loadAlarms()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The adapter's current selection is saved, not expandedAlarm, so a restored fragment
        // reselects what the user had open.
        outState.putLong("expanded_alarm", adapter.selectedId)
        outState.putLong("alarmToUpdate", alarmToUpdate)
    }

    private inner class ScrollStateListener : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, state: Int) {
            updateScrollState(recyclerView)
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            updateScrollState(recyclerView)
        }

        /**
         * Scroll-state changes and scroll offsets both recompute the flag from the first visible
         * position.
         */
        private fun updateScrollState(recyclerView: RecyclerView) {
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()

            val atTop = firstVisibleItemPosition == 0
            scrollState.call(atTop)
        }
    }

    /**
     * Drag flags of 0 turn off reordering. Rows can be swiped out in either horizontal direction.
     */
    private inner class SwipeCallback : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT
    ) {

        override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Deletion goes to the presenter by adapter position, not by alarm id.
            presenter.deleteAlarm(viewHolder.adapterPosition)
        }

        override fun onChildDraw(c: Canvas, parent: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            super.onChildDraw(c, parent, viewHolder, dX, dY, actionState, isCurrentlyActive)

            val vh = viewHolder as AlarmViewHolder
            // Revealed rows keep their translation while being swiped.
            if (vh.isRevealed()) return

            // Full progress is reached at a fifth of the row width, e.g. width 1000 px gives 200
            // px, so dX = -100 yields 0.5 and the translation is half of dip(4).
            val swipingXProgress = Math.abs(dX) / (parent.width / 5)
            val swipingProgress = Math.min(swipingXProgress, 1f)

            viewHolder.itemView.applyTranslationZ(swipingProgress * activity.dip(4))
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)

            val vh = viewHolder as AlarmViewHolder
            // On release a revealed row returns to its reveal elevation, any other row to 0.
            viewHolder.itemView.applyTranslationZ(if (vh.isRevealed()) vh.revealElevation() else 0f)
        }
    }

    /**
     * The request codes must stay distinct, because onActivityResult and
     * onRequestPermissionsResult dispatch on them. The time picker's code 0 needs no entry, since
     * that result comes back through the listener.
     */
    companion object {

        private const val REQUEST_RINGTONE = 2

        private const val REQUEST_LABEL = 1

        private const val REQUEST_PERMISSION_READ_STORAGE = 3
    }
}
