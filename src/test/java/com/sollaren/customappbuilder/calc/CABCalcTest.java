/*
 * A Form built from JSON with five fields on page 1 supplies the values, and setUp fills them in.
 * Each test parses a formula and evaluates it either as a calculation through calculate or as a
 * boolean through condition. Field references take the form [P:page;F:field], with ;SF:index added
 * for a repeatable field's section field.
 */
package com.sollaren.customappbuilder.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormFieldData;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Formulas parsed by CABCalcParser and evaluated by CABCalc with a Form as the value source, the
 * way Form evaluates calculations (false) and conditions (true).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CABCalcTest {

    /**
     * Field 1 (Int) and field 2 (Decimal) hold 6 and 2.5; field 3 is a repeatable with one section
     * field, field 4 stays empty, and field 5 holds a list of text values.
     */
    private static final String FORM_JSON = "{\"EngineVersion\":10,\"Pages\":[{\"Index\":1,\"Caption\":\"Page\",\"Fields\":["
            + "{\"Index\":1,\"Caption\":\"A\",\"ControlType\":\"Number\",\"DataType\":\"Int\"},"
            + "{\"Index\":2,\"Caption\":\"B\",\"ControlType\":\"Number\",\"DataType\":\"Decimal\"},"
            + "{\"Index\":3,\"Caption\":\"Items\",\"ControlType\":\"Repeatable\",\"Section\":{\"Fields\":["
            + "{\"Index\":1,\"Caption\":\"Qty\",\"ControlType\":\"Number\",\"DataType\":\"Int\"}]}},"
            + "{\"Index\":4,\"Caption\":\"Empty\",\"ControlType\":\"Number\",\"DataType\":\"Int\"},"
            + "{\"Index\":5,\"Caption\":\"Tags\",\"ControlType\":\"TextBox\"}]}]}";

    private final CABCalcParser parser = new CABCalcParser();
    private final CABCalc cabCalc = new CABCalc();
    private Form form;

    @Before
    public void setUp() {
        form = BaseModel.fromJson(FORM_JSON, Form.class);
        FormFieldData a = new FormFieldData(1, 1);
        a.setValue(new BigInteger("6"));
        FormFieldData b = new FormFieldData(1, 2);
        b.setValue(new BigDecimal("2.5"));
        FormFieldData items = new FormFieldData(1, 3);
        // Sum (aggregate 0) of section field 1 over the stored items
        items.saveAggregateValue(0, 1, new BigInteger("15"));
        FormFieldData tags = new FormFieldData(1, 5);
        tags.addValue("n/a");
        tags.addValue("2");
        FormData formData = new FormData();
        // Field 4 is present with no value, unlike field 9, which the form lacks entirely.
        formData.setFieldValues(new ArrayList<>(Arrays.asList(a, b, items, new FormFieldData(1, 4), tags)));
        form.setFormData(formData);
    }

    private Object calculate(String formula) throws Exception {
        return cabCalc.evaluateCompiledExpression(parser.parseInfixExpression(formula), form, false);
    }

    private boolean condition(String formula) throws Exception {
        return (boolean) cabCalc.evaluateCompiledExpression(parser.parseInfixExpression(formula), form, true);
    }

    @Test
    public void arithmeticFollowsPrecedence() throws Exception {
        // Int operands keep BigInteger results; 10 - 4 - 3 = 3 shows left-to-right subtraction,
        // and 7 / 2 = 3 shows that integer division drops the remainder.
        assertEquals(new BigInteger("7"), calculate("1 + 2 * 3"));
        assertEquals(new BigInteger("9"), calculate("(1 + 2) * 3"));
        assertEquals(new BigInteger("3"), calculate("10 - 4 - 3"));
        assertEquals(new BigInteger("3"), calculate("7 / 2"));
        // Int times Decimal gives a BigDecimal, 6 × 2.5 = 15.0; compareTo is used because
        // BigDecimal.equals would also compare the scale.
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) calculate("[P:1;F:1] * [P:1;F:2]")));
    }

    @Test
    public void unaryMinus() throws Exception {
        assertEquals(new BigInteger("4"), calculate("-[P:1;F:1] + 10"));
        // The second minus is unary: 2 - (-3) = 5.
        assertEquals(new BigInteger("5"), calculate("2 - -3"));
        // Unary minus applies to the bracket before the multiply: -(3) * 2 = -6.
        assertEquals(new BigInteger("-6"), calculate("-(1 + 2) * 2"));
    }

    @Test
    public void comparisonsAndLogic() throws Exception {
        assertTrue(condition("[P:1;F:1] gt 5"));
        assertFalse(condition("[P:1;F:1] le 5"));
        assertTrue(condition("[P:1;F:2] eq 2.5"));
        assertFalse(condition("[P:1;F:1] gt 5 and [P:1;F:2] lt 2"));
        assertTrue(condition("[P:1;F:1] gt 5 or [P:1;F:2] lt 2"));
        // not() turns the true 6 eq 6 into false.
        assertFalse(condition("not([P:1;F:1] eq 6)"));
        // A list entry that is not a number does not match, and the entries after it are still compared.
        assertTrue(condition("[P:1;F:5] eq 2"));
        assertFalse(condition("[P:1;F:5] eq 3"));
    }

    @Test
    public void aggregateOverRepeatableField() throws Exception {
        // The stored sum of Qty, 15, doubled gives 30.
        assertEquals(new BigInteger("30"), calculate("sum([P:1;F:3;SF:1]) * 2"));
    }

    @Test
    public void missingAndEmptyValues() throws Exception {
        try {
            calculate("[P:1;F:9] + 1");
            throw new AssertionError("missing field evaluated");
        } catch (CABCalcMissingValueException expected) {
            // a field the form does not have
        }
        // In a calculation the empty field counts as 0 (0 + 1 = 1), yet in a condition it does not
        // equal 0.
        assertEquals(BigInteger.ONE, calculate("[P:1;F:4] + 1"));
        assertFalse(condition("[P:1;F:4] eq 0"));
    }
}
