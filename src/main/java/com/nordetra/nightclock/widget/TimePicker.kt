/*
 * Lets the user type a time on a digit keypad, with digits filling in from the right, plus two
 * side buttons. In 24-hour mode the side buttons append :00 or :30; in 12-hour mode they choose AM
 * or PM. Each click changes the digit stack or the AM/PM choice, then updateDisplay redraws the
 * HH:MM text and calls updateButtons. updateButtons replays the stack through a small state
 * machine (getInputState) to decide which digits, side buttons, delete and the attached OK button
 * are enabled. The hour and minute getters read the stack and apply AM/PM, and the state is kept
 * across recreation through a Bundle.
 */
package com.nordetra.nightclock.widget

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import com.nordetra.nightclock.ZeroPaddingTextView
import com.nordetra.nightclock.free.R
import android.support.v4.content.ContextCompat
import org.jetbrains.anko.AnkoLogger
import java.text.DateFormatSymbols
import java.util.Arrays

class TimePicker(context: Context, attrs: AttributeSet? = null,
	defStyleAttr: Int = 0)
	: LinearLayout(context, attrs, defStyleAttr), View.OnClickListener, AnkoLogger {

	companion object

	/**
	 * Fixed at construction; in the layout editor it is always false, so the 12-hour layout is
	 * what gets previewed.
	 */
	private val is24Hour = !isInEditMode && DateFormat.is24HourFormat(context)

	/**
	 * The hour is the two oldest slots, input[3] and input[2]. In 12-hour mode 12 AM maps to 0 and
	 * 12 PM stays 12, while other hours add 12 for PM: 07:15 with PM gives 19. With fewer than
	 * four digits the missing leading slots read as zero.
	 */
	val hour: Int
		get() = (input[3] * 10 + input[2]).let { when {
				is24Hour -> it
				it == 12 -> if (amPmState == 2) 0 else 12
				amPmState == 1 -> 12 + it
				else -> it
			}
		}

	val minute: Int
		get() = input[1] * 10 + input[0]

	/**
	 * All four slots read as one number, e.g. stack [5,4,0,0] (newest first) gives 45; used to
	 * tell whether only a bare hour has been typed.
	 */
	private val enteredTime: Int
		get() = input[3] * 1000 + input[2] * 100 + input[1] * 10 + input[0]

	private val amPmStrings = DateFormatSymbols().amPmStrings

	/**
	 * Digit stack with the newest digit at index 0 and the oldest at inputPointer; unused slots
	 * stay 0 so every getter can read all four positions.
	 */
	private var input = IntArray(4)

	/**
	 * Index of the oldest entered digit, i.e. digit count minus one: -1 is empty, 3 is full.
	 */
	private var inputPointer = -1

	private var okButton: Button? = null

	/**
	 * 0 means no choice, 1 PM, 2 AM; set only in 12-hour mode, and once non-zero getInputState
	 * reports Done.
	 */
	private var amPmState: Int = 0

	private val buttons: List<Button>

	init {
		orientation = LinearLayout.VERTICAL

		LayoutInflater.from(context).inflate(R.layout.time_picker, this)

		buttons = intArrayOf(R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
			R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9)
			.map { findViewById<Button>(it) }

		for (buttonNumber in 0..9) {
			buttons[buttonNumber].text = buttonNumber.toString()
			buttons[buttonNumber].setOnClickListener(this)
			// The tag carries the digit so the shared onClick can push it; a click from a view
			// without an Int tag only redraws.
			buttons[buttonNumber].tag = buttonNumber
		}

		when {
			is24Hour -> {
				findViewById<Button>(R.id.buttonLeft).text = ":00"
				findViewById<Button>(R.id.buttonRight).text = ":30"
			}

			else -> {
				findViewById<Button>(R.id.buttonLeft).text = amPmStrings[0]
				findViewById<Button>(R.id.buttonRight).text = amPmStrings[1]
			}
		}

		findViewById<ZeroPaddingTextView>(R.id.amPm).visibility =
				if (is24Hour) View.GONE else View.VISIBLE

		// Drawing once here sets the enabled states for the empty stack before any listener can
		// fire.
		updateDisplay()

		findViewById<ImageButton>(R.id.delete).setOnClickListener {
			deleteDigit()
		}
		findViewById<ImageButton>(R.id.delete).setOnLongClickListener {
			// The returned flag tells whether the long click was consumed; with no digits entered
			// nothing is cleared and it reports false.
			clearInput()
		}
		findViewById<Button>(R.id.buttonLeft).setOnClickListener {
			selectAm()
		}
		findViewById<Button>(R.id.buttonRight).setOnClickListener {
			selectPm()
		}
	}

	/**
	 * When only a bare hour is typed, appends 00 so a single 7 becomes 07:00. In 24-hour mode this
	 * is the :00 button and amPmState is untouched; in 12-hour mode it also marks AM.
	 */
	fun selectAm() {
		if (isEnteredTimeValid()) {
			pushDigit(0)
			pushDigit(0)
		}
		if (!is24Hour) {
			amPmState = 2
		}
		updateDisplay()
	}

	/**
	 * In 24-hour mode appends 30 (the :30 button), so 9 becomes 09:30; in 12-hour mode it appends
	 * 00 like selectAm and marks PM.
	 */
	fun selectPm() {
		if (is24Hour) {
			if (isEnteredTimeValid()) {
				pushDigit(3)
				pushDigit(0)
			}
		} else {
			if (isEnteredTimeValid()) {
				pushDigit(0)
				pushDigit(0)
			}
			amPmState = 1
		}
		updateDisplay()
	}

	override fun onClick(v: View) {
		val tag = v.getTag()
		if (tag is Int) {
			pushDigit(tag)
		}
		updateDisplay()
	}

	/**
	 * True when the stack holds only an hour: in 24-hour mode one or two digits worth 0..23, in
	 * 12-hour mode a value of 1..12; an empty stack is false in both modes.
	 */
	private fun isEnteredTimeValid(): Boolean {
		val numbers = enteredTime
		return when {
			is24Hour -> numbers in 0..23 && inputPointer in 0..1
			else -> numbers in 1..12
		}
	}

	/**
	 * A chosen AM/PM is undone before any digit. Otherwise the newer digits shift down one slot,
	 * dropping input[0], and the freed top slot is zeroed: [2,1,0,0] with pointer 1 becomes
	 * [1,0,0,0] with pointer 0.
	 */
	fun deleteDigit() {
		if (amPmState != 0) {
			amPmState = 0
		} else if (inputPointer >= 0) {
			System.arraycopy(input, 1, input, 0, inputPointer)
			input[inputPointer] = 0
			--inputPointer
		}
		updateDisplay()
	}

	fun clearInput(): Boolean {
		return if (inputPointer >= 0) {
			input = IntArray(4)
			inputPointer = -1
			amPmState = 0
			updateDisplay()
			true
		} else false
	}

	/**
	 * The button belongs to the host dialog; its state is set now and then kept in step by every
	 * later updateButtons.
	 */
	fun setOkButton(okButton: Button) {
		this.okButton = okButton
		okButton.isEnabled = getInputState().isFinished()
	}

	private fun pushDigit(n: Int) {
		// A digit the current state rejects, or one pushed onto a full stack, is dropped silently;
		// otherwise older digits move up a slot and the new one goes to index 0.
		if (getInputState().accepts(n) && inputPointer < 3) {
			System.arraycopy(input, 0, input, 1, inputPointer + 1)
			++inputPointer
			input[0] = n
		}
	}

	/**
	 * Decides whether the leftmost display slot shows a dash or a blank. hourSegment is the oldest
	 * one or two digits read as an hour, and the slot keeps its dash only while they can still
	 * form an hour. In 12-hour mode an input of 7 gives a blank, while 1 gives a dash; three
	 * digits whose newest is 6 or more also give a blank.
	 */
	private fun isInputComplete(): Boolean {
		if (inputPointer < 0) {
			return true
		} else {
			var hourSegment = when {
				inputPointer >= 1 -> input[inputPointer - 1] + (10 * input[inputPointer])
				else -> input[inputPointer]
			}
			val correctHour = hourSegment in 1..2 || hourSegment in 10..23
			val correctHourIf24 = inputPointer != 2 || input[0] < 6
			val correctHour12 = hourSegment == 1 || hourSegment in 10..12

			if (!is24Hour) {
				// false while am/pm is set before all four digits are entered
				return correctHour12 && correctHourIf24 && !(inputPointer < 3 && amPmState != 0)
			} else return correctHour && correctHourIf24
		}
	}

	/**
	 * Side buttons need a complete hour, each digit button follows whether the current state
	 * accepts that digit, and delete needs at least one digit.
	 */
	private fun updateButtons() {
		val state = getInputState()

		findViewById<Button>(R.id.buttonLeft).isEnabled = state.isHourComplete()
		findViewById<Button>(R.id.buttonRight).isEnabled = state.isHourComplete()

		for (i in buttons.indices) {
			buttons[i].isEnabled = state.accepts(i)
		}

		findViewById<ImageButton>(R.id.delete).isEnabled = inputPointer >= 0
		okButton?.isEnabled = state.isFinished()
	}

	/**
	 * Replays the stack from the oldest digit, starting at EMPTY of the current mode; in 12-hour
	 * mode a chosen AM/PM short-circuits to Done. A throw from next is rethrown with the stack
	 * contents and pointer attached.
	 */
	private fun getInputState(): InputState {
		when {
			!is24Hour && amPmState != 0 -> return Done

			else -> {
				var state: InputState = if (is24Hour) {
					TwentyFourHourState.EMPTY
				} else {
					TwelveHourState.EMPTY
				}

				try {
					for (index in inputPointer downTo 0) {
						state = state.next(input[index])
					}
				} catch (e: IllegalStateException) {
					throw IllegalStateException("invalid input stack: ${Arrays.toString(input)}, inputPointer = $inputPointer", e)
				}

				return state
			}
		}
	}

	/**
	 * Builds the text from the oldest slot (n = 3) to the newest; slots above inputPointer become
	 * grey dashes, and the colon follows slot 2, so typing 1 then 2 shows --:12.
	 */
	private fun updateDisplay() {
		val timeText = SpannableStringBuilder()
		val placeholderColor = if (!isInEditMode) {
			ContextCompat.getColor(context, android.R.color.tertiary_text_dark)
		} else {
			// Fixed half-transparent colour, used only in the layout editor preview.
			0x80FFFFFF.toInt()
		}

		var n = 3
		while (n >= 0) {
			if (n == 3 && !isInputComplete()) {
				timeText.append(' ')
			} else if (inputPointer < n) {
				SpannableString("-").apply {
					setSpan(ForegroundColorSpan(placeholderColor), 0, length, 0)
				}.let { timeText.append(it) }
			} else {
				timeText.append(input[n].toString())
			}
			if (n == 2) {
				timeText.append(':')
			}
			n--
		}

		findViewById<ZeroPaddingTextView>(R.id.time).text = timeText

		if (!is24Hour) {

			when {
				amPmState == 0 -> findViewById<ZeroPaddingTextView>(R.id.amPm).text = "--"

				amPmState == 2 -> findViewById<ZeroPaddingTextView>(R.id.amPm).text = amPmStrings[0]

				amPmState == 1 -> findViewById<ZeroPaddingTextView>(R.id.amPm).text = amPmStrings[1]
			}
		}

		updateButtons()
	}

	/**
	 * Only a Bundle holding super_state matches what onSaveInstanceState writes; any other
	 * parcelable goes straight to the superclass, and after a restore the redraw brings the
	 * buttons back in line.
	 */
	override fun onRestoreInstanceState(parcelable: Parcelable?) {
		if (parcelable is Bundle && parcelable.containsKey("super_state")) {
			@Suppress("DEPRECATION")
			super.onRestoreInstanceState(parcelable.getParcelable("super_state"))

			inputPointer = parcelable.getInt("inputPointer")
			amPmState = parcelable.getInt("amPmState")
			input = parcelable.getIntArray("input")
			updateDisplay()
		} else {
			super.onRestoreInstanceState(parcelable)
		}
	}

	override fun onSaveInstanceState(): Parcelable {
		return Bundle().apply {
			putParcelable("super_state", super.onSaveInstanceState())
			putIntArray("input", input)
			putInt("inputPointer", inputPointer)
			putInt("amPmState", amPmState)
		}
	}

	/**
	 * One node of the entry state machine: accepts filters the next digit, next advances on it,
	 * isFinished allows OK, and isHourComplete allows the side buttons.
	 */
	private interface InputState {

		fun accepts(n: Int): Boolean

		fun next(n: Int): InputState

		fun isFinished(): Boolean = false

		fun isHourComplete(): Boolean = false
	}

	/**
	 * 24-hour entry, digits read from the oldest. A leading 1 or 2 may be a one-digit hour or
	 * start a two-digit one, and the OR states keep both readings open: 1,2,3 is finished as 1:23,
	 * yet a fourth digit still gives 12:3x.
	 */
	private enum class TwentyFourHourState : InputState {

		EMPTY {
			override fun accepts(n: Int): Boolean {
				return true
			}

			override fun next(n: Int): InputState {
				return when (n) {
					1 -> HOUR_1
					2 -> HOUR_2
					else -> HOUR_COMPLETE
				}
			}
		},

		HOUR_1 {
			override fun accepts(n: Int): Boolean {
				return true

			}

			override fun isHourComplete(): Boolean {
				return true
			}

			override fun next(n: Int): InputState {
				return if (n in 0 .. 5) HOUR_1or2D else HOUR_COMPLETE
			}
		},

		/**
		 * After a 2, only 0..3 can extend the hour (20..23) or be minute tens; 4 or 5 can only be
		 * minute tens.
		 */
		HOUR_2 {
			override fun accepts(n: Int): Boolean {
				return n in 0 .. 5
			}

			override fun isHourComplete(): Boolean {
				return true
			}

			override fun next(n: Int): InputState {
				return if (n in 0 .. 3) HOUR_1or2D else TwentyFourHourState.MINUTE
			}
		},

		HOUR_1or2D {
			override fun accepts(n: Int): Boolean {
				return true
			}

			override fun isHourComplete(): Boolean {
				return true
			}

			override fun next(n: Int): InputState {
				// A third digit of 6..9 cannot be minute tens after a two-digit hour, so 1,2,7
				// ends as 1:27.
				return if (n in 6 .. 9) Done else HOUR_1or2D_Minute
			}
		},

		HOUR_COMPLETE {
			override fun accepts(n: Int): Boolean {
				return n in 0 .. 5
			}

			override fun isHourComplete(): Boolean {
				return true
			}

			override fun next(n: Int): InputState {
				return TwentyFourHourState.MINUTE
			}
		},

		HOUR_1or2D_Minute {
			override fun accepts(n: Int): Boolean {
				return true
			}

			override fun isFinished(): Boolean {
				return true
			}

			override fun next(n: Int): InputState {
				return Done
			}
		},

		MINUTE {
			override fun accepts(n: Int): Boolean {
				return true
			}

			override fun next(n: Int): InputState {
				return Done
			}
		}
	}

	/**
	 * 12-hour entry: a leading 0 is refused, and no state here is finished, so OK stays disabled
	 * until AM or PM is picked and getInputState returns Done.
	 */
	private enum class TwelveHourState : InputState {

		EMPTY {
			override fun accepts(n: Int): Boolean {
				return n in 1..9
			}

			override fun next(n: Int): InputState {
				return if (n == 1) HOUR_1 else HOUR_COMPLETE
			}
		},

		HOUR_1 {
			override fun accepts(n: Int): Boolean {
				return n in 0..5
			}

			override fun isHourComplete(): Boolean {
				return true
			}

			override fun next(n: Int): InputState {
				// A 1 followed by 0..2 may be 10..12 or the minute tens of 1:0x..1:2x; 3..5 can
				// only be minute tens.
				return if (n in 0..2) HOUR_1or2D else MINUTE
			}
		},

		HOUR_1or2D {
			override fun accepts(n: Int): Boolean {
				return true
			}

			override fun isHourComplete(): Boolean {
				return true
			}

			override fun next(n: Int): InputState {
				return if (n in 6..9) AM_PM else HOUR_1or2D_Minute
			}
		},

		HOUR_COMPLETE {
			override fun accepts(n: Int): Boolean {
				return n in 0..5
			}

			override fun isHourComplete(): Boolean {
				return true
			}

			override fun next(n: Int): InputState {
				return MINUTE
			}
		},

		HOUR_1or2D_Minute {
			override fun accepts(n: Int): Boolean {
				return true
			}

			override fun isHourComplete(): Boolean {
				return true
			}

			override fun next(n: Int): InputState {
				return AM_PM
			}
		},

		MINUTE {
			override fun accepts(n: Int): Boolean {
				return true
			}

			override fun next(n: Int): InputState {
				return AM_PM
			}
		},

		AM_PM {
			override fun accepts(n: Int): Boolean {
				return false
			}

			override fun isHourComplete(): Boolean {
				return true
			}

			override fun next(n: Int): InputState {
				throw IllegalStateException("can't enter $n, only AM/PM missing")
			}
		}
	}

	/**
	 * Terminal state for a complete time: every digit is refused, and next throws because callers
	 * check accepts first.
	 */
	private object Done : InputState {

		override fun accepts(n: Int): Boolean {
			return false
		}

		override fun isFinished(): Boolean {
			return true
		}

		override fun next(n: Int): InputState {
			return rejectInput(n)
		}

		private fun rejectInput(n: Int): Nothing {
			throw IllegalStateException("can't enter $n, already done")
		}
	}
}
