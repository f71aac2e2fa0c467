/*
 * Maps a configuration package name to an XML file and exposes it as an IComplexConfiguration.
 * accessConfig resolves the file under the root, parses it with the JDK DOM parser and wraps the
 * document element together with a dotted package prefix. Lookups walk child elements one dotted
 * key segment at a time and convert the element's own trimmed text to the requested type;
 * getAllRecursive walks the whole tree depth-first. The file is read only during accessConfig, so
 * later edits need a new call.
 */
package com.bravolio.office_communication.configuration;

import com.bravolio.office_communication.tools.config.IComplexConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads configuration packages from XML files below the configuration root: package "/cache/server"
 * is the file "cache/server.xml". The root is the system property "config.path", else the folder
 * "config" of the working directory.
 */
public class ConfigAccess
{
    //---------------------------------------------------------------------------
    public static final String PROP_CONFIG_PATH = "config.path";
    public static final String DEFAULT_CONFIG_PATH = "config";

    //---------------------------------------------------------------------------
    private ConfigAccess()
    {}

    //---------------------------------------------------------------------------
    public static IComplexConfiguration accessConfig(String sPackage)
        throws Exception
    {
        String sRoot = System.getProperty(PROP_CONFIG_PATH, DEFAULT_CONFIG_PATH);
        // "/cache/server" becomes "cache/server.xml", which with the default root resolves to
        // "config/cache/server.xml" relative to the working directory.
        String sFile = StringUtils.removeStart(sPackage, "/") + ".xml";
        File   aFile = new File(sRoot, sFile);
        // A missing file, or a directory of that name, fails at once with the absolute path in the
        // message.
        if ( ! aFile.isFile())
            throw new IllegalArgumentException("Miss configuration file '" + aFile.getAbsolutePath() + "'.");

        DocumentBuilderFactory aFactory = DocumentBuilderFactory.newInstance();
        Element                aRoot    = aFactory.newDocumentBuilder().parse(aFile).getDocumentElement();
        // The same example gives the prefix "cache.server", which impl_find strips from fully
        // qualified keys.
        String                 sPrefix  = StringUtils.replace(StringUtils.removeStart(sPackage, "/"), "/", ".");
        return new XmlConfiguration(aRoot, sPrefix);
    }

    //---------------------------------------------------------------------------
    private static class XmlConfiguration implements IComplexConfiguration
    {
        private XmlConfiguration(Element aRoot, String sPackagePrefix)
        {
            m_aRoot          = aRoot;
            m_sPackagePrefix = sPackagePrefix;
        }

        @Override
        public <T> T get(String sKey, Class<T> aType) throws Exception
        {
            return get(sKey, aType, null);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String sKey, Class<T> aType, T aDefault) throws Exception
        {
            Element aNode = impl_find(sKey);
            // Only a missing element yields the default, and the two-argument get passes null. An
            // element that exists but is empty still goes through conversion, so
            // Integer.valueOf("") throws NumberFormatException.
            if (aNode == null)
                return aDefault;

            String sValue = impl_text(aNode);
            if (aType == String.class)
                return (T) sValue;
            if (aType == Integer.class || aType == int.class)
                return (T) Integer.valueOf(sValue);
            if (aType == Long.class || aType == long.class)
                return (T) Long.valueOf(sValue);
            // Boolean.valueOf gives true only for "true" in any case; any other text, "yes"
            // included, gives false.
            if (aType == Boolean.class || aType == boolean.class)
                return (T) Boolean.valueOf(sValue);
            // This is reached only when the element exists; for a missing key the default is
            // returned before the type is checked.
            throw new UnsupportedOperationException("No support for type '" + aType + "' implemented yet.");
        }

        @Override
        public List<String> getAllRecursive(String sSeparator) throws Exception
        {
            List<String> lAll = new ArrayList<String>();
            impl_collect(m_aRoot, "", sSeparator, lAll);
            return lAll;
        }

        private Element impl_find(String sKey)
        {
            // "cache.server.port" in package "cache/server" and ".port" both mean "port" below root.
            String sPath = sKey;
            // The trailing dot keeps "cache.serverX.port" from being stripped. After stripping,
            // "cache.server.port" becomes ".port", and split drops the empty leading token. The
            // first matching child wins at each step.
            if (StringUtils.startsWith(sPath, m_sPackagePrefix + "."))
                sPath = StringUtils.removeStart(sPath, m_sPackagePrefix);

            Element aNode = m_aRoot;
            for (String sName : StringUtils.split(sPath, '.'))
            {
                aNode = impl_child(aNode, sName);
                if (aNode == null)
                    return null;
            }
            return aNode;
        }

        private static Element impl_child(Element aParent, String sName)
        {
            for (Node aChild = aParent.getFirstChild(); aChild != null; aChild = aChild.getNextSibling())
            {
                if (aChild instanceof Element && StringUtils.equals(aChild.getNodeName(), sName))
                    return (Element) aChild;
            }
            return null;
        }

        private static void impl_collect(Element aParent, String sPath, String sSeparator, List<String> lAll)
        {
            for (Node aChild = aParent.getFirstChild(); aChild != null; aChild = aChild.getNextSibling())
            {
                if ( ! (aChild instanceof Element))
                    continue;
                // Paths are relative to the root and start with a dot: <port>8080</port> under the
                // root with separator "=" gives ".port=8080". Every element is listed, parent
                // before children, including containers whose own text is empty.
                String sChildPath = sPath + "." + aChild.getNodeName();
                lAll.add(sChildPath + sSeparator + impl_text((Element) aChild));
                impl_collect((Element) aChild, sChildPath, sSeparator, lAll);
            }
        }

        /** the element's own text, without the text of nested elements. */
        private static String impl_text(Element aNode)
        {
            StringBuilder sText = new StringBuilder();
            for (Node aChild = aNode.getFirstChild(); aChild != null; aChild = aChild.getNextSibling())
            {
                if (aChild.getNodeType() == Node.TEXT_NODE || aChild.getNodeType() == Node.CDATA_SECTION_NODE)
                    sText.append(aChild.getNodeValue());
            }
            // Only direct text and CDATA children count, so <a>x<b>y</b>z</a> gives "xz".
            return sText.toString().trim();
        }

        private final Element m_aRoot;
        private final String  m_sPackagePrefix;
    }
}
