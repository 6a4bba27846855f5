/*
 * Holds the state of a new-XQuery-file wizard as a map of named properties: container, file name,
 * parameters, return type and two DTF values. Typed getters read the map, and updateModel writes
 * to it. updateModel notifies every registered ModelChangedListener only when a value actually
 * changes, which lets wizard pages edit the model and react to one another's changes without loops
 * on equal values. getNewXQFileContents combines the stored values through XQueryUtil into the
 * initial file content as bytes.
 */
package com.bea.wli.ide.mapper.wizards;

import com.bea.wli.ide.mapper.util.XQueryUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;

import workshop.xml.mapper.common.model.api.Parameter;
import workshop.xml.mapper.common.model.api.TransformType;

public class NewXQFileModel
{
    /**
     * Keys are prefixed with the fully qualified class name. For example, the file name key is
     * "com.bea.wli.ide.mapper.wizards.NewXQFileModel.fileName".
     */
    public static final String PROP_containerName = NewXQFileModel.class.getName() + ".containerName";
    public static final String PROP_fileName = NewXQFileModel.class.getName() + ".fileName";
    public static final String PROP_parameters = NewXQFileModel.class.getName() + ".parameters";
    public static final String PROP_returnType = NewXQFileModel.class.getName() + ".returnType";
    public static final String PROP_DTFFILECLASS = NewXQFileModel.class.getName() + ".dtfFileClass";
    public static final String PROP_DTF_METHODNAME = NewXQFileModel.class.getName() + ".dtfMethodName";

    private Map properties = new HashMap();
    private EventListenerList listeners = new EventListenerList();

    public void addModelChangedListener( ModelChangedListener l )
    {
        this.listeners.add( ModelChangedListener.class, l );
    }


    public void removeModelChangedListener( ModelChangedListener l )
    {
        this.listeners.remove( ModelChangedListener.class, l );
    }

    public Object getProperty( String name )
    {
        return ( this.properties.containsKey( name ) ? this.properties.get( name ) : null );
    }
    
    public String getContainerName()
    {
        return ( this.properties.containsKey( PROP_containerName ) ? (String) this.properties.get( PROP_containerName ) : null );
    }

    public String getFileName()
    {
        return ( this.properties.containsKey( PROP_fileName ) ? (String) this.properties.get( PROP_fileName ) : null );
    }
    
    public String getDTFMethodName()
    {
        return ( this.properties.containsKey( PROP_DTF_METHODNAME ) ? (String) this.properties.get( PROP_DTF_METHODNAME ) : null );    
    }

    public Parameter[] getParameters()
    {
        // Returns an empty array instead of null when unset, so callers can test its length
        // directly.
        return ( this.properties.containsKey( PROP_parameters ) ? (Parameter[]) this.properties.get( PROP_parameters ) : new Parameter[ 0 ] );
    }

    public TransformType getReturnType()
    {
        return ( this.properties.containsKey( PROP_returnType ) ? (TransformType) this.properties.get( PROP_returnType ) : null );
    }

    public String getDTFFileClass()
    {
        return ( this.properties.containsKey( PROP_DTFFILECLASS ) ? (String) this.properties.get( PROP_DTFFILECLASS ) : null );
    }    
    
    public void updateModel( String property,
        Object newVal )
    {
        Object oldVal = this.properties.get( property );
        // Setting null over null, or a value equal to the stored one, changes nothing and fires no
        // event. Storing null over a value does store it and notify.
        if ( oldVal == null && newVal == null ) return;
        if ( oldVal != null && oldVal.equals( newVal ) ) return;
        this.properties.put( property, newVal );
        // Listeners are called synchronously on the caller's thread, each with the model and the
        // changed key.
        ModelChangedListener[] list = this.listeners.getListeners( ModelChangedListener.class );
        for ( int i = 0; i < list.length; i++ )
        {
            list[ i ].modelChanged( this, property );
        }
    }

    public IProject getCurrentProject()
    {
        // Returns null when no container is set or the container path names no workspace resource.
        if ( this.getContainerName() == null ) return null;
        IResource aFolder = ResourcesPlugin.getWorkspace().getRoot().findMember( this.getContainerName() );
        return ( aFolder == null ? null : aFolder.getProject() );
    }

    public InputStream getNewXQFileContents( String filePath,
        IFile file ) throws UnsupportedEncodingException
    {
        Parameter[] parms = getParameters();
        TransformType retType = getReturnType();
        String name = getFileName();

        // first entry is the file content, second its encoding
        String[] tmp = XQueryUtil.getInitialFileConents( this.getCurrentProject(),
            filePath, this.getDTFFileClass(), parms, retType, name, null, null, null, null, file );

        // Encodes the content with the encoding returned alongside it; an unknown encoding name
        // throws UnsupportedEncodingException.
        return new ByteArrayInputStream( tmp[ 0 ].getBytes( tmp[ 1 ] ) );
    }

    /**
     * Implementations usually compare the key with the PROP_ constants to pick the changes they
     * care about.
     */
    public interface ModelChangedListener extends EventListener
    {
        public void modelChanged( NewXQFileModel model,
            String property );
    }
}
