/*
 * Turns a plain-text response body into an ECalcEngineResult for a JAX-RS client. The body is read
 * as UTF-8, trimmed, and parsed by ECalcEngineResult.fromString. Any failure to parse becomes an
 * IOException that quotes the text read.
 */
package com.calralia.office.calcengine.client.impl;

import com.bravolio.office_communication.office.jms.messages.ECalcEngineResult;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

/**
 * Reads an {@link ECalcEngineResult} from a text/plain (UTF-8) HTTP entity, e.g. "E_OK".
 */
@Provider
@Consumes(MediaType.TEXT_PLAIN)
public class CalcEngineHttpEntityReader
    implements MessageBodyReader<ECalcEngineResult>
{
    //-------------------------------------------------------------------------
    @Override
    public boolean isReadable(Class<?>     aType        ,
                              Type         aGenericType ,
                              Annotation[] lAnnotations ,
                              MediaType    aMediaType   )
    {
        // Accepts ECalcEngineResult and any subtype; the media type is not checked here, and
        // @Consumes already limits this reader to text/plain.
        return ECalcEngineResult.class.isAssignableFrom(aType);
    }

    //-------------------------------------------------------------------------
    @Override
    public ECalcEngineResult readFrom(Class<ECalcEngineResult>       aType       ,
                                      Type                           aGenericType,
                                      Annotation[]                   lAnnotations,
                                      MediaType                      aMediaType  ,
                                      MultivaluedMap<String, String> aHeaders    ,
                                      InputStream                    aStream     )
        throws IOException,
               WebApplicationException
    {
        // Trimmed so that surrounding whitespace, e.g. "E_OK\n", still parses. UTF-8 is always
        // used, whatever charset the media type names.
        String sResult = IOUtils.toString(aStream, StandardCharsets.UTF_8).trim();
        try
        {
            return ECalcEngineResult.fromString(sResult);
        }
        catch (Exception ex)
        {
            // Wrapped as IOException with the text read and the original cause; an empty body
            // shows as ''.
            throw new IOException("can't read calc engine result '" + sResult + "'", ex);
        }
    }
}
