package com.sydaren.find;

/**
 * DbField represents a single field in the searchable database.
 */

public final class DbField
{
	/** The name in lower case */
	public String lcname;

	/** Address of field's word list within Fields Word List */
	int fwlptr;

	DbField (String lcname, int fwlptr)
    {
        // The name must already be lower case, since field matching compares lcname directly.
        this.lcname = lcname;
        this.fwlptr = fwlptr;
    }

}
