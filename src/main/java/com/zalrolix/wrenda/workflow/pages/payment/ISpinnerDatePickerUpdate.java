package com.zalrolix.wrenda.workflow.pages.payment;

/**
 * Told by a SpinnerDatePicker when the user has chosen an expiry month and year.
 */
public interface ISpinnerDatePickerUpdate {
	void datePickerUpdate(int year, int month);
}
