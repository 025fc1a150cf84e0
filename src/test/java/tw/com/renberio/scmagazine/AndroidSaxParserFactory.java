package tw.com.renberio.scmagazine;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host setting (surefire's javax.xml.parsers.SAXParserFactory): Android's default SAX parser
 * reports element local names, which the app's handlers read; the JDK's does so only when
 * namespace-aware. This factory gives the JDK parser that Android default.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
    /**
     * newDefaultInstance gives the JDK's built-in factory and skips the provider lookup, so it
     * never loops back to this class.
     */
    private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

    public AndroidSaxParserFactory() {
        // Namespace-aware by default, so the handlers get local names as they would on Android.
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // The settings are copied at each call, so changes made to this factory after creation
        // still apply.
        mFactory.setNamespaceAware(isNamespaceAware());
        mFactory.setValidating(isValidating());
        return mFactory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // Features go straight to the inner factory.
        mFactory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return mFactory.getFeature(name);
    }
}
