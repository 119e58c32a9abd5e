/*
 * Holds a transaction code and its description. Ordering compares only CODE, while equality needs
 * both fields equal.
 */
package app.reader.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class TransactionCode implements Comparable<TransactionCode>{

	private static final String TAG = TransactionCode.class.getName();

	public String CODE = "";
	public String DESCRIPTION = "";

	@Override
	public int compareTo(TransactionCode another) {
		return CODE.compareTo(another.CODE);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (!(o instanceof TransactionCode)) {
			return false;
		}

		TransactionCode that = (TransactionCode)o;
		return CODE.equals(that.CODE) && DESCRIPTION.equals(that.DESCRIPTION);
	}

    @JsonIgnore
    public int getIntegerCode() {
        int code = 0;

        try {
            if (!CODE.equals("")) {
                code = Integer.parseInt(CODE);
            }
        }
        catch(NumberFormatException e) {

        }

        return code;
    }

	/**
	 * Shows "None" for an empty or null description, as in "5 - None".
	 */
	public String toString() {
		String description = DESCRIPTION;
		if (description == null || "".equals(description)) {
			description = "None";
		}

		return CODE + " - " + description;
	}
}
