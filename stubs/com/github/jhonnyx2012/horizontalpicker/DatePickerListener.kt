/*
 * Stand-in for the horizontal date picker library, which no registry here serves: the listener
 * that HorizontalPicker reports a selected day to.
 */
package com.github.jhonnyx2012.horizontalpicker

import org.joda.time.DateTime

interface DatePickerListener {
    fun onDateSelected(dateSelected: DateTime?)
}
