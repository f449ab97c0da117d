/*
 * Declares an empty class with no fields and no methods.
 */
package com.TalraNo.Common;

public class StringDateFormater
{
}
