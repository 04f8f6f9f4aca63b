/*
 * Bundles an order definition with its jobs and the client custom-field definition that goes with
 * them.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderDataItem extends BaseModel
{
    public ClientCustomFieldsDefinition getClientCustomFieldsDefinition()
    {
        return clientCustomFieldsDefinition;
    }

    /**
     * The JSON key is given explicitly because the field name starts lowercase, unlike the other
     * fields here.
     */
    @SerializedName("ClientCustomFieldsDefinition")
    private ClientCustomFieldsDefinition clientCustomFieldsDefinition;

    private Order Definition;
    private List<OrderJob> Jobs;

    public void setClientCustomFieldsDefinition(ClientCustomFieldsDefinition clientCustomFieldsDefinition)
    {
        this.clientCustomFieldsDefinition = clientCustomFieldsDefinition;
    }

    public Order getDefinition()
    {
        return Definition;
    }

    public List<OrderJob> getJobs()
    {
        return Jobs;
    }

    public void setDefinition(Order definition)
    {
        Definition = definition;
    }

    public void setJobs(List<OrderJob> jobs)
    {
        Jobs = jobs;
    }
}
