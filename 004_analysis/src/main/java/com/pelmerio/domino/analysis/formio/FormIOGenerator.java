/*
 * Builds a JSON object that maps each form name to a Form.io-style form definition. Each
 * definition has fixed display and page settings plus a components array that holds one input
 * component per field, in field order, and optionally a trailing submit button. Each field gets a
 * common block of properties followed by type-specific ones chosen by its analysed type. Every
 * component carries a $$hashKey built from the form name and its position. The whole document is
 * streamed through one JsonWriter into a string buffer and returned as text.
 */
package com.pelmerio.domino.analysis.formio;

import com.pelmerio.commons.json.serialization.JsonWriter;
import com.pelmerio.design.analysis.Analysis;
import com.pelmerio.design.analysis.AnalysisProcessor;
import com.pelmerio.design.analysis.Form;
import com.pelmerio.design.analysis.FormField;

import java.io.StringWriter;
import java.util.List;

/**
 * Generates Form.io form definitions as JSON
 */
public class FormIOGenerator implements AnalysisProcessor<String>
{
    /**
     * When true, a submit button component is appended after each form's field components.
     */
    private final boolean includeSubmit;

    public FormIOGenerator(boolean includeSubmit) {
        this.includeSubmit = includeSubmit;
    }


    @Override
    public String process(Analysis analysis) throws Exception
    {
        StringWriter result = new StringWriter();
        // The writer fills the StringWriter, whose contents become the return value once the
        // top-level object is closed.
        JsonWriter writer = JsonWriter.create(result, false);
        writer.startObject();
        for(Form form : analysis.getForms()) {
            // Each form becomes one property keyed by its name, not its aliases, whose value is
            // that form's definition object.
            writer.startProperty(form.getName());
            writer.startArrayItem(); {
                writer.startObject();
                // Display mode and starting page are fixed for every form.
                writer.outStringProperty("display", "form"); //$NON-NLS-1$ //$NON-NLS-2$
                writer.outIntProperty("page", 0); //$NON-NLS-1$
                // Components are listed in the order of form.getFields(), followed by the optional
                // submit button.
                writer.startProperty("components"); //$NON-NLS-1$
                writer.startArray(); {
                    // Start writing form fields.
                    List<FormField> fields = form.getFields();
                    // An index loop is used because the position i feeds the $$hashKey written at
                    // the end of each component.
                    for(int i = 0; i < fields.size(); i++) {
                        // Each field is written as one object inside its own array item.
                        FormField field = fields.get(i);
                        writer.startArrayItem(); {
                            {
                                writer.startObject();
                                // These common properties are written for every field before its
                                // type-specific ones; input and tableView are always true and
                                // protected is always false.
                                writer.outBooleanProperty("input", true); //$NON-NLS-1$
                                writer.outBooleanProperty("tableView", true); //$NON-NLS-1$
                                writer.outStringProperty("label", field.getLabel());
                                // The field name is the component key, so values entered in the
                                // form are keyed by the analysed field names.
                                writer.outStringProperty("key", field.getName());
                                writer.outStringProperty("placeholder", field.getPlaceholder());
                                writer.outBooleanProperty("protected", false);
                                writer.outBooleanProperty("persistent", true);
                                // Prefix and suffix are written as empty strings rather than
                                // omitted.
                                writer.outStringProperty("prefix", ""); //$NON-NLS-1$ //$NON-NLS-2$
                                writer.outStringProperty("suffix", ""); //$NON-NLS-1$ //$NON-NLS-2$
                                // The conditional object is written with show and when null and eq
                                // empty, so no display condition is configured.
                                writer.startProperty("conditional");
                                {
                                    writer.startObject();
                                    writer.outStringProperty("show", null);
                                    writer.outStringProperty("when", null);
                                    writer.outStringProperty("eq", "");
                                    writer.endObject();
                                }
                                writer.endProperty();
                                // Various Type cases
                                switch(field.getType()) {
                                // Text fields become single-line text inputs with no mask and no
                                // validate object, so the field's required state is not written
                                // for them.
                                case TEXT:
                                    writer.outStringProperty("type", "textfield");
                                    writer.outStringProperty("inputType", "text");
                                    writer.outStringProperty("inputMask", "");
                                    writer.outBooleanProperty("unique", false);
                                    break;
                                // Numbers default to 0 and accept any step; min, max and the other
                                // limits are left as empty strings.
                                case NUMBER:
                                    writer.outStringProperty("type", "number");
                                    writer.outStringProperty("inputType", "number");
                                    writer.outIntProperty("defaultValue", 0);
                                    writer.startProperty("validate");
                                    {
                                        writer.startObject();
                                        // The required value comes from the analysed field here
                                        // and in every other validate block below.
                                        writer.outBooleanProperty("required", field.isRequired());
                                        writer.outStringProperty("min", "");
                                        writer.outStringProperty("max", "");
                                        writer.outStringProperty("step", "any");
                                        writer.outStringProperty("integer", "");
                                        writer.outStringProperty("multiple", "");
                                        writer.outStringProperty("custom", "");
                                        writer.endObject();
                                    }
                                    writer.endProperty();
                                    break;
                                // Date-times use one format for both date and time and enable both
                                // the date and the time picker.
                                case DATETIME:
                                    writer.outStringProperty("type", "datetime");
                                    writer.outStringProperty("format", "yyyy-MM-dd HH:mm");
                                    writer.outBooleanProperty("enableDate", true);
                                    writer.outBooleanProperty("enableTime", true);
                                    writer.outStringProperty("datepickerMode", "day");
                                    // The date picker shows weeks, starts on day 0 and opens in
                                    // day mode.
                                    writer.startProperty("datePicker");
                                    {
                                        writer.startObject();
                                        writer.outBooleanProperty("showWeeks", true);
                                        writer.outIntProperty("startingDay", 0);
                                        writer.outStringProperty("initDate", "");
                                        writer.outStringProperty("minMode", "day"); // year, month, day
                                        writer.outStringProperty("maxMode", "year"); // year, month, day
                                        writer.outStringProperty("yearRange", "20");
                                        writer.outStringProperty("datepickerMode", "day");
                                        writer.endObject();
                                    }
                                    writer.endProperty();
                                    // The time picker steps by one hour and one minute, with
                                    // showMeridian on.
                                    writer.startProperty("timePicker");
                                    {
                                        writer.startObject();
                                        writer.outIntProperty("hourStep", 1);
                                        writer.outIntProperty("minuteStep", 1);
                                        writer.outBooleanProperty("showMeridian", true);
                                        writer.outBooleanProperty("readonlyInput", false);
                                        writer.outBooleanProperty("mousewheel", true);
                                        writer.outBooleanProperty("arrowkeys", true);
                                        writer.endObject();
                                    }
                                    writer.endProperty();
                                    writer.startProperty("validate");
                                    {
                                        writer.startObject();
                                        writer.outBooleanProperty("required", field.isRequired());
                                        writer.outStringProperty("custom", "");
                                        writer.endObject();
                                    }
                                    writer.endProperty();
                                    break;
                                // Rich text becomes a five-row textarea with the wysiwyg flag set
                                // and no length or pattern limits.
                                case RICHTEXT:
                                    writer.outStringProperty("type", "textarea");
                                    writer.outBooleanProperty("wysiwyg", true);
                                    writer.outIntProperty("rows", 5);
                                    writer.outBooleanProperty("multiple", false);
                                    writer.startProperty("validate");
                                    {
                                        writer.startObject();
                                        writer.outBooleanProperty("required", field.isRequired());
                                        writer.outStringProperty("minLength", "");
                                        writer.outStringProperty("maxLength", "");
                                        writer.outStringProperty("pattern", "");
                                        writer.outStringProperty("custom", "");
                                        writer.endObject();
                                    }
                                    writer.endProperty();
                                    break;
                                // Booleans become checkboxes that default to unchecked.
                                case BOOLEAN:
                                    writer.outStringProperty("type", "checkbox");
                                    writer.outStringProperty("inputType", "checkbox");
                                    writer.outBooleanProperty("defaultValue", false);
                                    writer.startProperty("validate");
                                    {
                                        writer.startObject();
                                        writer.outBooleanProperty("required", field.isRequired());
                                        writer.endObject();
                                    }
                                    writer.endProperty();
                                    break;
                                }
                                // End of Type cases
                                writer.outStringProperty("$$hashKey", form.getName() + ":" + i);
                                writer.endObject();
                            }
                        } writer.endArrayItem();
                    }// End of Loop of Form fields
                    // The submit button is one more component after the fields.
                    if(includeSubmit) {
                        writer.startArrayItem(); {
                            {
                                writer.startObject();
                                // Like the field components, the button is marked as an input, but
                                // it is left out of table views.
                                writer.outBooleanProperty("input", true);
                                writer.outStringProperty("label", "Submit");
                                writer.outBooleanProperty("tableView", false);
                                writer.outStringProperty("key", "submit");
                                writer.outStringProperty("size", "md");
                                writer.outStringProperty("leftIcon", "");
                                writer.outStringProperty("rightIcon", "");
                                writer.outBooleanProperty("block", false);
                                writer.outStringProperty("action", "submit");
                                // The button is marked disableOnInvalid and given the submit
                                // action.
                                writer.outBooleanProperty("disableOnInvalid", true);
                                writer.outStringProperty("theme", "primary");
                                writer.outStringProperty("type", "button");
                                // Using fields.size() continues the numbering after the last
                                // field, so a three-field form Contact gives the button Contact:3.
                                writer.outStringProperty("$$hashKey", form.getName() + ":" + fields.size());
                                writer.endObject();
                            }
                        } writer.endArrayItem();
                    } // end of if submit
                } writer.endArray();
                writer.endProperty(); // components Array
                writer.endObject();
            } writer.endProperty(); // form.getName()
        }
        // Closes the top-level object that holds all forms; with no forms the object has no
        // properties.
        writer.endObject();
        
        return result.toString();
    }
}
