package com.sollaren.customappbuilder.models;

/**
 * One page of a form.
 */
public class FormPage extends FieldsContainer {

    private static final long serialVersionUID = 1L;
}
