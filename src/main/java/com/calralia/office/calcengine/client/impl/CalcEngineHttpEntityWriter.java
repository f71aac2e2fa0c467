/*
 * Serializes an ECalcEngineResult into a plain-text body for JAX-RS. ECalcEngineResult.toString
 * builds the text, which is written as UTF-8 bytes with no line end. isWriteable accepts the type
 * and its subtypes, getSize leaves the length open so the container finds it from the written
 * bytes, and a failed conversion is reported as an IOException.
 */
package com.calralia.office.calcengine.client.impl;

import com.bravolio.office_communication.office.jms.messages.ECalcEngineResult;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes an {@link ECalcEngineResult} as text/plain (UTF-8) HTTP entity, e.g. "E_OK".
 */
@Provider
@Produces(MediaType.TEXT_PLAIN)
public class CalcEngineHttpEntityWriter
    implements MessageBodyWriter<ECalcEngineResult>
{
    //-------------------------------------------------------------------------
    @Override
    public boolean isWriteable(Class<?>     aType        ,
                               Type         aGenericType ,
                               Annotation[] lAnnotations ,
                               MediaType    aMediaType   )
    {
        // Any media type passes this check; @Produces already limits this writer to text/plain.
        return ECalcEngineResult.class.isAssignableFrom(aType);
    }

    //-------------------------------------------------------------------------
    @Override
    public long getSize(ECalcEngineResult eResult     ,
                        Class<?>          aType       ,
                        Type              aGenericType,
                        Annotation[]      lAnnotations,
                        MediaType         aMediaType  )
    {
        // unknown : the length is known only after the text was built in writeTo()
        return -1;
    }

    //-------------------------------------------------------------------------
    @Override
    public void writeTo(ECalcEngineResult              eResult     ,
                        Class<?>                       aType       ,
                        Type                           aGenericType,
                        Annotation[]                   lAnnotations,
                        MediaType                      aMediaType  ,
                        MultivaluedMap<String, Object> aHeaders    ,
                        OutputStream                   aStream     )
        throws IOException,
               WebApplicationException
    {
        // The text is built before anything is written, so a failed conversion leaves the stream
        // untouched.
        String sResult = null;
        try
        {
            sResult = ECalcEngineResult.toString(eResult);
        }
        catch (Exception ex)
        {
            // The message quotes the value through its own toString, and the cause is kept.
            throw new IOException("can't write calc engine result '" + eResult + "'", ex);
        }

        // Bytes only, with no trailing newline; the reading side trims its input anyway, so both
        // forms parse there.
        aStream.write(sResult.getBytes(StandardCharsets.UTF_8));
    }
}
