/*
 * Holds the module list and the ids of deleted modules as parsed by fromJson. Lookups and the
 * presence queries scan Modules in order and stop at the first match.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;

public class ModuleList
{
    private ArrayList<Module> Modules = new ArrayList<>();
    private ArrayList<Long> DeletedModuleIds = new ArrayList<>();

    /**
     * Builds a new Gson per call, registering ISODateTypeAdapter so Date fields such as a module's
     * ModifiedDate are read through it.
     */
    public static ModuleList fromJson(String json)
    {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new ISODateTypeAdapter());
        return builder.create().fromJson(json, ModuleList.class);
    }

    /**
     * Only Modules is compared, position by position through Module.equals; DeletedModuleIds plays
     * no part, and two null lists count as equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        ModuleList obj2 = (ModuleList) obj;

        if ((Modules == null && obj2.Modules == null))
            return true;

        if (Modules == null || obj2.Modules == null)
            return false;

        if (Modules.size() != obj2.Modules.size())
            return false;

        int z = Modules.size();
        for (int i = 0; i < z; ++i)
        {
            if (!Modules.get(i).equals(obj2.Modules.get(i)))
                return false;
        }

        return true;
    }

    /**
     * Matches on CompanyModuleId, not ModuleId, and returns the first hit or null.
     */
    public Module findModule(long id)
    {
        for (Module m : Modules)
        {
            if (m.getCompanyModuleId() == id)
                return m;
        }
        return null;
    }

    public ArrayList<Module> getModules()
    {
        return Modules;
    }

    /**
     * Each presence query returns true at the first module of its type; an empty list gives false.
     */
    public boolean isDispatchingModulePresent()
    {
        for (Module m : Modules)
        {
            if (m.getType() == ModuleType.Dispatching)
                return true;
        }
        return false;
    }

    public boolean isFormRoutingModulePresent()
    {
        for (Module m : Modules)
        {
            if (m.getType() == ModuleType.FormRouting)
                return true;
        }
        return false;
    }

    public boolean isMessagingModulePresent()
    {
        for (Module m : Modules)
        {
            if (m.getType() == ModuleType.Messaging)
                return true;
        }
        return false;
    }

    public boolean isTimekeepingModulePresent()
    {
        for (Module m : Modules)
        {
            if (m.getType() == ModuleType.TimeKeeping)
                return true;
        }
        return false;
    }
}
