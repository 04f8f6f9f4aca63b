package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.List;

/**
 * One status of an order definition, with the statuses that may follow it and the form filled in
 * when it is entered.
 */
public class OrderStatus extends BaseModel {

    private int Index;
    private String Label;
    private boolean IsFinalStatus;
    private List<Integer> NextStatuses;
    private Form Form;

    public int getIndex() {
        return Index;
    }

    public String getLabel() {
        return Label;
    }

    public boolean isFinalStatus() {
        return IsFinalStatus;
    }

    public List<Integer> getNextStatuses() {
        return NextStatuses;
    }

    public Form getForm() {
        return Form;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof OrderStatus)) {
            return false;
        }
        OrderStatus that = (OrderStatus) other;
        return Index == that.Index
                && IsFinalStatus == that.IsFinalStatus
                && Utilities.areObjectsEqual(Label, that.Label)
                && Utilities.areListsEqual(NextStatuses, that.NextStatuses)
                && Utilities.areObjectsEqual(Form, that.Form);
    }

    /**
     * The label, as shown in status lists.
     */
    @Override
    public String toString() {
        return Label;
    }
}
