// Stand-in for Retrofit's converter-jaxb3 library, which the package registry does not serve:
// converters over jakarta JAXB with the members this project calls.
package retrofit2.converter.jaxb3;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Converts request and response bodies of classes annotated {@link XmlRootElement} to and from XML.
 * Reading and writing failures are thrown as RuntimeExceptions whose cause is the JAXB exception.
 */
public final class JaxbConverterFactory extends Converter.Factory {
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");

    private JaxbConverterFactory() {
    }

    /**
     * Unlike Retrofit's converter-jaxb3, which also offers create(JAXBContext) to share one given
     * context, this stub has only the no-argument factory, so every annotated class always gets
     * its own JAXBContext built by contextFor.
     */
    public static JaxbConverterFactory create() {
        return new JaxbConverterFactory();
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
            Annotation[] methodAnnotations, Retrofit retrofit) {
        if (!isRootElement(type)) {
            return null;
        }
        JAXBContext context = contextFor((Class<?>) type);
        return value -> {
            Buffer buffer = new Buffer();
            try {
                context.createMarshaller().marshal(value, buffer.outputStream());
            } catch (JAXBException e) {
                throw new RuntimeException(e);
            }
            return RequestBody.create(buffer.readByteString(), XML);
        };
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (!isRootElement(type)) {
            return null;
        }
        Class<?> cls = (Class<?>) type;
        JAXBContext context = contextFor(cls);
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        return body -> {
            try (body) {
                return context.createUnmarshaller()
                        .unmarshal(inputFactory.createXMLStreamReader(body.charStream()), cls)
                        .getValue();
            } catch (JAXBException | XMLStreamException e) {
                throw new RuntimeException(e);
            }
        };
    }

    private static boolean isRootElement(Type type) {
        return type instanceof Class<?> cls && cls.isAnnotationPresent(XmlRootElement.class);
    }

    private static JAXBContext contextFor(Class<?> type) {
        try {
            return JAXBContext.newInstance(type);
        } catch (JAXBException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
