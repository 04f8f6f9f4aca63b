/*
 * Unit-tests the form model without any UI. One test loads a small form definition and checks a
 * hide condition and a formula as the input field changes; the other serialises FormData to JSON
 * and back. The definition must be linked to its FormData and given field entries before values
 * are set, and calculations are built before they are evaluated.
 */
package com.sollaren.customappbuilder.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormTest {

    /**
     * Field 2 is hidden while field 1 is above 10, and field 3 is field 1 doubled; both rules
     * refer to field 1 on page 1.
     */
    private static final String FORM_JSON = "{\"EngineVersion\":10,\"Pages\":[{\"Index\":1,\"Caption\":\"Page\",\"Fields\":["
            + "{\"Index\":1,\"Caption\":\"Hours\",\"ControlType\":\"Number\",\"DataType\":\"Int\"},"
            + "{\"Index\":2,\"Caption\":\"Reason\",\"ControlType\":\"TextBox\",\"Conditions\":{\"Hidden\":\"[P:1;F:1] gt 10\"}},"
            + "{\"Index\":3,\"Caption\":\"Double\",\"ControlType\":\"Number\",\"DataType\":\"Int\",\"Formula\":\"[P:1;F:1] * 2\"}]}]}";

    @Test
    public void definitionBuildsCalculationsAndHidesField() {
        Form form = BaseModel.getGson().fromJson(FORM_JSON, Form.class);
        FormData formData = new FormData();
        form.setFormData(formData);
        // Field entries must exist before findFieldValue can return one to set.
        form.createFormFieldDataIfNotExists();
        formData.findFieldValue(1, 1).setValue(new BigInteger("12"));

        // Since 12 is above 10, after the build and the first evaluation field 2 is hidden and
        // field 3 is 24.
        form.buildCalculations();
        form.initCalcCondFieldValues();

        assertTrue(formData.findFieldValue(1, 2).isHidden());
        assertEquals(new BigInteger("24"), formData.findFieldValue(1, 3).getValue());

        FormField hours = form.findFormField(1, 1);
        // Changing the source value does nothing by itself; the condition and calculation updates
        // for that field recompute it: 4 is not above 10, so field 2 shows, and 4 times 2 gives 8.
        formData.findFieldValue(1, 1).setValue(new BigInteger("4"));
        form.updateConditionFields(hours, 0, false);
        form.updateCalculationFields(hours, 0);

        assertFalse(formData.findFieldValue(1, 2).isHidden());
        assertEquals(new BigInteger("8"), formData.findFieldValue(1, 3).getValue());
    }

    @Test
    public void formDataRoundTripsThroughJson() {
        FormData formData = new FormData();
        formData.setCompanyModuleId(7);
        formData.setModuleVersion("3");
        formData.setFormHeaderId(42);
        formData.setCreated(new Date(1700000000000L));
        Location createdAt = new Location();
        createdAt.setLatitude(47.6);
        createdAt.setLongitude(-122.3);
        formData.setCreatedAt(createdAt);
        FormFieldData count = new FormFieldData(1, 1);
        count.setValue(new BigInteger("12"));
        FormFieldData name = new FormFieldData(1, 2);
        name.setValue("abc");
        FormFieldData choices = new FormFieldData(1, 3);
        choices.setValues(new ArrayList<>(Arrays.asList("a", "b")));
        FormFieldData price = new FormFieldData(1, 4);
        price.setValue(new BigDecimal("1.50"));
        // The list mixes a page-only entry with single, list and decimal values, so each kind
        // passes through JSON.
        formData.setFieldValues(new ArrayList<>(Arrays.asList(new FormFieldData(1), count, name, choices, price)));

        FormData copy = FormData.fromJson(formData.toJson());

        assertEquals(formData, copy);
        // BigDecimal.equals compares scale too, so this checks that 1.50 comes back as 1.50 and
        // not as 1.5.
        assertEquals(new BigDecimal("1.50"), copy.findFieldValue(1, 4).getValue());
    }
}
