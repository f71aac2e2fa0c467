/*
 * Writes one package, sample/server.xml, below the shared configuration root once for the class,
 * then reads it through ConfigAccess.accessConfig("/sample/server"). Keys are expected either
 * fully qualified with the package path in dots ("sample.server.port") or relative with a leading
 * dot (".port"). Values come back converted to the requested type, or as the given default when
 * missing. A package without a file must be rejected with an IllegalArgumentException that names
 * the file.
 */
package com.bravolio.office_communication.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravolio.office_communication.testsupport.TestEnv;
import com.bravolio.office_communication.tools.config.IComplexConfiguration;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Configuration packages as XML files below the configuration root. */
public class ConfigAccessTest
{
    @BeforeClass
    public static void writeSample() throws Exception
    {
        // Each value covers a case: a port with spaces around it, a number above the int range, a
        // name with an inner space, and two app elements, the first with two arg children.
        TestEnv.write(TestEnv.configRoot(), "sample/server.xml",
            "<server><port> 5701 </port><big>9000000000</big><enabled>true</enabled><name>a b</name>"
            + "<apps><app><id>one</id><args><arg>-x</arg><arg>-Dy=1</arg></args></app><app><id>two</id></app></apps></server>");
    }

    @Test
    public void keysWithPackagePrefixOrLeadingDotReadTypedValuesOrDefaults() throws Exception
    {
        IComplexConfiguration iConfig = ConfigAccess.accessConfig("/sample/server");

        // " 5701 " is expected trimmed, and int.class and Integer.class both yield the boxed
        // Integer 5701.
        assertEquals(Integer.valueOf(5701), iConfig.get("sample.server.port", int.class));
        assertEquals(Integer.valueOf(5701), iConfig.get(".port", Integer.class));
        // 9000000000 is above Integer.MAX_VALUE (2147483647), so it only fits the requested long.
        assertEquals(Long.valueOf(9000000000L), iConfig.get(".big", long.class));
        assertEquals(Boolean.TRUE, iConfig.get("sample.server.enabled", Boolean.class));
        assertEquals("a b", iConfig.get(".name", String.class));
        // Two app elements match; the value of the first, id one, is expected.
        assertEquals("one", iConfig.get(".apps.app.id", String.class));

        // A missing key with no default gives null; with a default of 7 the default comes back.
        assertNull(iConfig.get("sample.server.missing", String.class));
        assertEquals(Integer.valueOf(7), iConfig.get(".missing.port", Integer.class, 7));
    }

    @Test
    public void getAllRecursiveListsEveryElementInDocumentOrder() throws Exception
    {
        // Every element appears once with its relative key; elements that only contain others get
        // an empty value, and repeated keys (.apps.app, .apps.app.args.arg) stay in document
        // order.
        assertEquals(Arrays.asList(".port=5701", ".big=9000000000", ".enabled=true", ".name=a b",
                                   ".apps=", ".apps.app=", ".apps.app.id=one", ".apps.app.args=",
                                   ".apps.app.args.arg=-x", ".apps.app.args.arg=-Dy=1",
                                   ".apps.app=", ".apps.app.id=two"),
                     ConfigAccess.accessConfig("/sample/server").getAllRecursive("="));
    }

    @Test
    public void missingPackageFileIsAnError() throws Exception
    {
        try
        {
            ConfigAccess.accessConfig("/no/such");
            throw new AssertionError("no exception");
        }
        catch (IllegalArgumentException ex)
        {
            // The message must name the expected file, the package path plus ".xml".
            assertTrue(ex.getMessage().contains("no/such.xml"));
        }
    }
}
