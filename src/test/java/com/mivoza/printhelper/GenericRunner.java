package com.mivoza.printhelper;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs a test class as the generic edition: the .ap_ packed as com.mivoza.printhelper.generic. */
public class GenericRunner extends RobolectricTestRunner {
    public GenericRunner(Class<?> c) throws InitializationError {
        super(c);
    }

    @Override protected Properties getBuildSystemApiProperties() {
        Properties p = new Properties();
        p.putAll(super.getBuildSystemApiProperties());
        p.setProperty("android_resource_apk", "target/app-generic.ap_");
        return p;
    }
}
