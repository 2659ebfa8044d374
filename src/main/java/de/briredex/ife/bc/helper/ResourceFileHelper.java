package de.briredex.ife.bc.helper;

import de.briredex.ife.bc.logger.L;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public enum ResourceFileHelper 
{
	I;
	
    /**
     * Retrieve correct language source file
     * A language preset not belonging to any CMS version is considered valid
     * A language preset with only a compliant min version or only a compliant max version is considered second level valid
     * A language preset with a compliant min and max version is considered first level valid
     * First level valid description nodes overrule second level valid, which override the rest
     * For equally valid options, the first one found is chosen.
     * @return value    The xml file to use for the language resources
     **/
    public String getResourcePath(NodeList nodeList, String versionname)
    {
      // Stays empty when no node qualifies.
      String languageResource="";
      //level of node with currently best merit
      // 0: invalid
      // 1: without attributes
      // 2: with a single version attribute that is compliant with the app version
      int betternode=0;
      // iterate over resources and find best match for the AppVersion
      // note that there is a fairly complex algorithm to compare versions
      for ( int i = 0; i < nodeList.getLength(); i++)
      {
        // getAttributes() is called on each node without a check, so every item in the list must
        // be an element node.
        Node minVersionNode = nodeList.item(i).getAttributes().getNamedItem("minVersion");
        Node maxVersionNode = nodeList.item(i).getAttributes().getNamedItem("maxVersion");
        L.i("Language: app version: " + versionname);
        L.i("Language: better = " + betternode);
        // case 1, only maxVersion present
        if ((minVersionNode==null||minVersionNode.getNodeValue().equals("")) && maxVersionNode!=null&&!maxVersionNode.getNodeValue().equals(""))
        {
          L.i("Language: minVersion missing, maxVersion there");
          // if app version below max version and that node has not yet been found, select it
          if (firstVersionSmallerThanSecond(versionname, maxVersionNode.getNodeValue())&& betternode<2)
          {
            // The chosen node must have a file attribute, or this call throws
            // NullPointerException.
            languageResource=nodeList.item(i).getAttributes().getNamedItem("file").getNodeValue();
            betternode=2;
          }
        }
        // case 2, only minVersion
        else if (minVersionNode!=null&&!minVersionNode.getNodeValue().equals("") && (maxVersionNode==null||maxVersionNode.getNodeValue().equals("")))
        {
          L.i("Language: minVersion there, maxVersion missing");
          // if min version below app version and that node has not yet been found, select it
          if (firstVersionSmallerThanSecond(minVersionNode.getNodeValue(), versionname)&& betternode<2)
          {
            languageResource=nodeList.item(i).getAttributes().getNamedItem("file").getNodeValue();
            betternode=2;
          }
        }
        // case 3, no max nor min version present
        else if ((minVersionNode==null||minVersionNode.getNodeValue().equals("")) && (maxVersionNode==null||maxVersionNode.getNodeValue().equals("")))
        {
          L.i("Language: minVersion missing, maxVersion missing");
          // then if no node yet with different merit as 1 has been found, select it
          if (betternode<1)
          {
            languageResource=nodeList.item(i).getAttributes().getNamedItem("file").getNodeValue();
            betternode=1;
          }
        }
        // case 4, both min and max version present
        else
        {
          L.i("Language: minVersion there, maxVersion there");
          // if it is compatible with both min and max version, select it
          if (firstVersionSmallerThanSecond(minVersionNode.getNodeValue(), versionname)&& firstVersionSmallerThanSecond(versionname, maxVersionNode.getNodeValue()))
          {
            languageResource=nodeList.item(i).getAttributes().getNamedItem("file").getNodeValue();
            break;
          }
        }
      }
      L.i(getClass().getSimpleName(), "selected language resource file[" + languageResource + "]" );        
      return languageResource;
    }

    /**
     * Retrieve correct theme source file
     * A theme not belonging to any CMS version is considered valid
     * A theme with only a compliant min version or only a compliant max version is considered second level valid
     * A theme with a compliant min and max version is considered first level valid
     * First level valid descriptionnodes overrule second level valid, which override the rest
     * For equally valid options, the first one found is chosen.
     * @return value    The xml file to use for the theme
     **/
    public String getThemePath(NodeList nodeList, String versionname)
    {
      String themeFile="";

      //level of node with currently best merit
      // 0: invalid
      // 1: without attributes
      // 2: with a single version attribute that is compliant with the app version
      int betternode=0;
      // iterate over resources and find best match for the AppVersion
      // note that there is a fairly complex algorithm to compare versions
      for ( int i = 0; i < nodeList.getLength(); i++)
      {
        Node minVersionNode = nodeList.item(i).getAttributes().getNamedItem("minVersion");
        Node maxVersionNode = nodeList.item(i).getAttributes().getNamedItem("maxVersion");

        // case 1, only maxVersion present
        if ((minVersionNode==null||minVersionNode.getNodeValue().equals("")) && maxVersionNode!=null&&!maxVersionNode.getNodeValue().equals(""))
        {
          // if app version below max version and that node has not yet been found, select it
          if (firstVersionSmallerThanSecond(versionname, maxVersionNode.getNodeValue())&& betternode<2)
          {
            // Unlike language resources, the theme file name comes from the node's text content,
            // not from a file attribute.
            themeFile=nodeList.item(i).getTextContent();
            betternode=2;
          }
        }
        // case 2, only minVersion
        else if (minVersionNode!=null&&!minVersionNode.getNodeValue().equals("") && (maxVersionNode==null||maxVersionNode.getNodeValue().equals("")))
        {
          // if min version below app version and that node has not yet been found, select it
          if (firstVersionSmallerThanSecond(minVersionNode.getNodeValue(), versionname)&& betternode<2)
          {
            themeFile=nodeList.item(i).getTextContent();
            betternode=2;
          }
        }
        // case 3, no max nor min version present
        else if ((minVersionNode==null||minVersionNode.getNodeValue().equals("")) && (maxVersionNode==null||maxVersionNode.getNodeValue().equals("")))
        {
          // then if no node yet with different merit as 1 has been found, select it
          if (betternode<1)
          {
            themeFile=nodeList.item(i).getTextContent();
            betternode=1;
          }
        }
        // case 4, both min and max version present
        else
        {
          // if it is compatible with both min and max version, select it
          if (firstVersionSmallerThanSecond(minVersionNode.getNodeValue(), versionname)&& firstVersionSmallerThanSecond(versionname, maxVersionNode.getNodeValue()))
          {
            // A full min and max match stops the loop and overrides any earlier pick.
            themeFile=nodeList.item(i).getTextContent();
            break;
          }
        }
      }
      L.i(getClass().getSimpleName(), "selected theme resource file[" + themeFile + "]" );        
      return themeFile;
    }
    
    /**
     * Comparison for CMS versions
     * Uses the x.y.z sub version information
     * Note in particular that x.y is smaller than x.y.z
     * @param version1 First version
     * @param version2 Second version
     * @return true if the first version is smaller than or equal to the second
     */
    public boolean firstVersionSmallerThanSecond(String version1, String version2)
    {
      String[] splitVersion1 = version1.split("\\.");
      String[] splitVersion2 = version2.split("\\.");

      int commonVersionLength=0;
      while(commonVersionLength < splitVersion1.length && commonVersionLength< splitVersion2.length && splitVersion1[commonVersionLength].equals(splitVersion2[commonVersionLength]))
      commonVersionLength++;
      // compare the subversion
      if (commonVersionLength < splitVersion1.length && commonVersionLength < splitVersion2.length)
      {   
        int difference=(Integer.valueOf(splitVersion1[commonVersionLength]).compareTo(Integer.valueOf(splitVersion2[commonVersionLength])));    
        L.i("Printing everything about language: numbers " + splitVersion1[commonVersionLength] + " == " + splitVersion2[commonVersionLength] + "diff = " + difference);
        return  difference <= 0;
      }
      // if they are identical at every common index, compare their length to see which is highest (e.g. 1.2.4 vs 1.2.4.0)
      else return splitVersion1.length-splitVersion2.length <=0;
    }
}
