/*
 * Robolectric tests of the DataAccess singleton against the user database for user1. Modules come
 * back in position order, a saved draft is found by its form header id, and a submitted form
 * becomes the next transport item. The stored user name survives dispose and a new getInstance,
 * and the shared preferences hold it in a form other than plain text.
 */
package com.sollaren.customappbuilder.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.TransportItem;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class DataAccessTest {
    /**
     * Company module 5 and form header 77 tie together the module, the draft and the transport
     * item in these tests.
     */
    private static final long COMPANY_MODULE_ID = 5;
    private static final long FORM_HEADER_ID = 77;

    private Context context;
    private IDataAccess dataAccess;

    @Before
    public void setUp() {
        // The keystore stub is installed before DataAccess is obtained and the user database is
        // opened.
        AndroidKeyStoreProvider.install();
        context = MainApp.getAppContext();
        dataAccess = DataAccess.getInstance();
        dataAccess.openUserDatabase("user1");
        // JobMgr gets the same data access object that the tests use.
        JobMgr.getInstance().init(context, dataAccess);
    }

    @After
    public void tearDown() {
        // Closes the data access after each test; the reopen test calls dispose itself and then
        // takes a new instance.
        dataAccess.dispose();
    }

    private static Module module(long companyModuleId, int position, String name) {
        Module module = new Module();
        module.setCompanyModuleId(companyModuleId);
        // moduleId is derived from the company module id, e.g. 5 gives 105.
        module.setModuleId(companyModuleId + 100);
        module.setPosition(position);
        module.setName(name);
        module.setType(ModuleType.Form);
        module.setVersion("1");
        module.setModifiedDate(new Date(1000));
        return module;
    }

    private static FormData formData() {
        FormData formData = new FormData();
        formData.setFormHeaderId(FORM_HEADER_ID);
        formData.setCompanyModuleId(COMPANY_MODULE_ID);
        formData.setModuleVersion("1");
        formData.setCreated(new Date(2000));
        formData.setSubmitted(new Date(3000));
        return formData;
    }

    @Test
    public void savedModulesAreReadBackInPositionOrder() {
        ModuleList modules = new ModuleList();
        // Added with positions 2 then 1, so reading them back in position order reverses them.
        modules.getModules().add(module(COMPANY_MODULE_ID, 2, "Inspection"));
        modules.getModules().add(module(6, 1, "Delivery"));

        dataAccess.saveModules(context, modules);

        List<Module> saved = dataAccess.getModules(false).getModules();
        assertEquals(2, saved.size());
        assertEquals("Delivery", saved.get(0).getName());
        assertEquals("Inspection", saved.get(1).getName());
        assertEquals(ModuleType.Form, saved.get(1).getType());
        // getModule looks a module up by its company module id.
        assertEquals("1", dataAccess.getModule(COMPANY_MODULE_ID).getVersion());
    }

    @Test
    public void savedFormDraftIsLoaded() {
        dataAccess.saveFormData("Inspection", formData(), false);

        FormData draft = dataAccess.getSavedFormData(FORM_HEADER_ID);
        assertNotNull(draft);
        assertEquals(COMPANY_MODULE_ID, draft.getCompanyModuleId());
        assertEquals("1", draft.getModuleVersion());
        List<SavedFormDataItem> drafts = dataAccess.getSavedFormDataList(COMPANY_MODULE_ID, false);
        assertEquals(1, drafts.size());
        // The draft list entry reports the form header id as its form id.
        assertEquals(FORM_HEADER_ID, drafts.get(0).getFormId());
    }

    @Test
    public void submittedFormIsTheNextTransportItem() {
        Module module = module(COMPANY_MODULE_ID, 1, "Inspection");
        ModuleList modules = new ModuleList();
        modules.getModules().add(module);
        dataAccess.saveModules(context, modules);
        dataAccess.saveSetup(BaseModel.fromJson("{\"UserId\":\"user1\",\"AccentColor\":\"#FF1E88E5\"}", Setup.class));
        Form form = BaseModel.fromJson("{\"Pages\":[]}", Form.class);

        long jobId = dataAccess.submitFormData(context, module, form, formData());

        // Asks for the next item in either send state.
        TransportItem item = dataAccess.getNextTransport(context, new int[] {IDataAccess.TRANSPORT_STATE_SEND, IDataAccess.TRANSPORT_STATE_SEND_DELAYED}, 0);
        assertNotNull(item);
        // The job id returned by submitFormData is the transport item's id.
        assertEquals(jobId, item.getId());
        assertEquals(IDataAccess.TRANSPORT_DATA_TYPE_FORM, item.getDataType());
        assertEquals(FORM_HEADER_ID, item.getEntityId());
        // The transport payload is the form data as JSON, parsed back to check the header id.
        assertEquals(FORM_HEADER_ID, FormData.fromJson(item.getData().toString()).getFormHeaderId());
    }

    @Test
    public void encryptedPreferencesSurviveAReopen() {
        dataAccess.saveUserName("alice");
        // After dispose, a fresh getInstance must still find the user name and report the user
        // database as open.
        dataAccess.dispose();

        dataAccess = DataAccess.getInstance();

        assertEquals("alice", dataAccess.getUserName());
        assertTrue(dataAccess.isUserDatabaseOpen());
        String stored = context.getSharedPreferences(DataAccess.SHARED_PREF_KEY, Context.MODE_PRIVATE).getString("userName", null);
        // The raw value under the userName key, read without going through DataAccess, is not the
        // plain name, so the preference is stored transformed.
        assertNotEquals("alice", stored);
    }
}
