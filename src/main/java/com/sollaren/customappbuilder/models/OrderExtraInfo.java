/*
 * Extra info stored with an order submission history entry, built from an order job snapshot.
 */
package com.sollaren.customappbuilder.models;

/**
 * Submission history extra info of an order job status change or status form.
 */
public class OrderExtraInfo extends BaseModel {
    private String JobNumber;
    private String CustomerName;
    private String Status;
    private boolean HasFormPreview;

    /**
     * Copies the job number, client name and status label when called, so later job changes do not
     * alter it.
     */
    public static OrderExtraInfo fromOrderJob(OrderJob orderJob, boolean hasFormPreview) {
        OrderExtraInfo info = new OrderExtraInfo();
        info.JobNumber = orderJob.getNum();
        // A job without a client yields a null customer name instead of throwing.
        info.CustomerName = orderJob.getClient() != null ? orderJob.getClient().getName() : null;
        info.Status = orderJob.getStatusLabel();
        info.HasFormPreview = hasFormPreview;
        return info;
    }

    public String getJobNumber() {
        return JobNumber;
    }

    public String getCustomerName() {
        return CustomerName;
    }

    public String getStatus() {
        return Status;
    }

    public boolean getHasFormPreview() {
        return HasFormPreview;
    }
}
