package com.zalrolix.wrenda.workflow.pages.payment;

/**
 * Told by a YearMonthPickerDialog which year and month were picked.
 */
public interface IYearMonthUpdate {
	void yearMonthUpdate(int year, int month);
}
