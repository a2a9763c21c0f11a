/*
 * Stand-in for the horizontal date picker library, which no registry here serves: a row of days
 * around the selected one. A tap on a day, or setDate, selects that day and reports it, at the
 * start of the day, to the listener, after the current call returns.
 */
package com.github.jhonnyx2012.horizontalpicker

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import org.joda.time.DateTime

class HorizontalPicker(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var listener: DatePickerListener? = null
    private var selected: DateTime = DateTime().withTimeAtStartOfDay()

    fun setListener(listener: DatePickerListener): HorizontalPicker {
        this.listener = listener
        return this
    }

    fun init() {
        orientation = HORIZONTAL
        showDays()
    }

    fun setDate(date: DateTime) {
        selected = date.withTimeAtStartOfDay()
        showDays()
        val day = selected
        post { listener?.onDateSelected(day) }
    }

    private fun showDays() {
        removeAllViews()
        for (offset in -DAYS_AROUND..DAYS_AROUND) {
            val day = selected.plusDays(offset)
            addView(TextView(context).apply {
                text = day.toString("EEE\ndd")
                gravity = Gravity.CENTER
                typeface = if (offset == 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                setOnClickListener { setDate(day) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private companion object {
        const val DAYS_AROUND = 3
    }
}
