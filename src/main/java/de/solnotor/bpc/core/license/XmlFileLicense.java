/*
 * Reads a license XML file into one flat map whose values are strings, nested maps or lists. The
 * constructor opens the file, and getMapFromLicenseXml walks it once with a StAX reader, using a
 * stack of open element names and four mode flags to track its position. The finished map is
 * handed to setLicenseMap. Parse errors are logged rather than thrown.
 */
package de.solnotor.bpc.core.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * XML file based license
 */
public class XmlFileLicense extends AbstractLicense
{
  private static final Logger LOGGER = LogManager.getLogger(XmlFileLicense.class);
  public static final String LICENSE_FILE_NAME = "license.xml.bpc";

  public static final String ALTERNATIVE_LICENSE_FILE_NAME = "license.xml.solnotor";

  /**
   * Constructs license map from given file
   *
   * @param licenseFile XML file to load
   * @throws FileNotFoundException For non existent file
   * @throws IOException For IO odd behaviour
   */
  public XmlFileLicense(File licenseFile) throws FileNotFoundException, IOException
  {
    super(licenseFile.getName());

    // The stream is closed here by try-with-resources once parsing ends; closing the
    // XMLStreamReader does not close it.
    try (InputStream xmlInputStream = new FileInputStream(licenseFile))
    {
      Map<String, Object> licenseKeyObjectMap = getMapFromLicenseXml(xmlInputStream);
      setLicenseMap(licenseKeyObjectMap);
    }
  }

  /**
   * Exact, case-sensitive match against the two names above; a null name throws
   * NullPointerException because Set.of sets reject null lookups.
   */
  public static boolean isWellKnownLicenseFilename(String filename)
  {
    return Set.of(LICENSE_FILE_NAME, ALTERNATIVE_LICENSE_FILE_NAME).contains(filename);
  }

  /**
   * Expected layout is root > bpc > licenseKeys, licenseMaps or licenseLists > entry. <k>v</k>
   * under licenseKeys becomes k -> "v", and <m><k>v</k></m> under licenseMaps becomes m -> {k ->
   * "v"}. <l><a/><b/></l> under licenseLists becomes l -> [a, b], taken from element names, not
   * text. Section names match ignoring case, and a repeated key, map or list name replaces the
   * earlier value.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> getMapFromLicenseXml(InputStream xmlInputStream)
  {
    Map<String, Object> licenseMap = new HashMap<>();

    XMLStreamReader reader = null;

    try
    {
      XMLInputFactory factory = XMLInputFactory.newFactory();
      // external entities are not resolved
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      reader = factory.createXMLStreamReader(xmlInputStream);

      String elementName = null;
      // Start and end handlers read its size as the number of ancestors of the element being
      // handled; the text handler sees the enclosing element on top.
      Stack<String> elementStack = new Stack<>();

      boolean bpcLicenseMode = false;
      boolean licenseKeyMode = false;
      boolean licenseMapMode = false;
      boolean licenseListMode = false;

      int event;
      while ((event = reader.next()) != XMLStreamConstants.END_DOCUMENT)
      {
        if (event == XMLStreamConstants.START_ELEMENT)
        {
          elementName = reader.getLocalName();

          if ("bpc".equalsIgnoreCase(elementName))
          {
            bpcLicenseMode = true;
          }
          else if (bpcLicenseMode)
          {
            if (elementStack.size() == 2)
            {
              if ("licenseKeys".equalsIgnoreCase(elementName))
              {
                licenseKeyMode = true;
              }
              else if ("licenseMaps".equalsIgnoreCase(elementName))
              {
                licenseMapMode = true;
              }
              else if ("licenseLists".equalsIgnoreCase(elementName))
              {
                licenseListMode = true;
              }
            }

            // Three ancestors, e.g. [root, bpc, licenseMaps], make this element a named map or
            // list, created empty now so its later children have a container.
            if (elementStack.size() == 3)
            {
              if (licenseMapMode)
              {
                licenseMap.put(elementName, new HashMap<String, Object>());
              }
              else if (licenseListMode)
              {
                licenseMap.put(elementName, new ArrayList<String>());
              }
            }
          }

          elementStack.push(elementName);
        }
        else if (event == XMLStreamConstants.END_ELEMENT)
        {
          elementName = reader.getLocalName();
          // Popped before the depth tests so the size again counts only ancestors, matching the
          // start handler.
          elementStack.pop();

          if ("bpc".equalsIgnoreCase(elementName))
          {
            bpcLicenseMode = false;
          }
          else if (bpcLicenseMode)
          {
            if (elementStack.size() == 2)
            {
              if ("licenseKeys".equalsIgnoreCase(elementName))
              {
                licenseKeyMode = false;
              }
              else if ("licenseMaps".equalsIgnoreCase(elementName))
              {
                licenseMapMode = false;
              }
              else if ("licenseLists".equalsIgnoreCase(elementName))
              {
                licenseListMode = false;
              }
            }

            // Four ancestors, e.g. [root, bpc, licenseLists, myList], mean a list item just
            // closed; the stack top names the list.
            if (elementStack.size() == 4)
            {
              if (licenseListMode)
              {
                String listName = elementStack.elementAt(elementStack.size() - 1);

                List<String> targetList = (List<String>)licenseMap.get(listName);
                targetList.add(elementName);

                LOGGER.debug("ADD LIST: {} = {}", listName, elementName);
              }
            }
          }

        }
        else
        {
          if (event == XMLStreamConstants.CHARACTERS)
          {
            // Whitespace-only text is skipped so indentation never becomes a value.
            if (!reader.isWhiteSpace())
            {
              String value = reader.getText().trim();

              if (licenseKeyMode)
              {
                licenseMap.put(elementName, value);
                LOGGER.debug("ADD: {} = {}", elementName, value);
              }
              else if (licenseMapMode)
              {
                // The stack top is the entry element, so two below is the map: [root, bpc,
                // licenseMaps, myMap, entry] gives myMap.
                String mapName = elementStack.elementAt(elementStack.size() - 2);

                Map<String, Object> targetMap = (Map<String, Object>)licenseMap.get(mapName);
                targetMap.put(elementName, value);

                LOGGER.debug("ADD MAP: {}.{} = {}", mapName, elementName, value);
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // Parsing stops at the first error, and the map filled up to that point is still returned.
      LOGGER.error("Error retrieving xml configuration", e);
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (XMLStreamException e)
        {
        }
      }
    }

    return licenseMap;
  }
}
