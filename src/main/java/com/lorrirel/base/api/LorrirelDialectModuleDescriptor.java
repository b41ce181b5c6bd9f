/*
 * Plugin module descriptor for DDLDialect modules: each getModule call goes to the plugin's
 * ModuleFactory with the configured module class name and this descriptor.
 */
package com.lorrirel.base.api;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.lorrirel.dialect.api.DDLDialect;

public class LorrirelDialectModuleDescriptor extends AbstractModuleDescriptor<DDLDialect> {
    public LorrirelDialectModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public DDLDialect getModule() {
        return moduleFactory.createModule(moduleClassName, this);
    }
}
