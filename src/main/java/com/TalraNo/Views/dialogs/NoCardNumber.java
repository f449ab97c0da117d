/*
 * Declares an empty class with no fields or methods.
 */
package com.TalraNo.Views.dialogs;

public class NoCardNumber {
}
