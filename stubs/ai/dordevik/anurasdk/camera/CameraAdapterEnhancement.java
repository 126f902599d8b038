// Stand-in for the Anura SDK's deprecated camera enhancement hook (vendor SDK, not served).
package ai.dordevik.anurasdk.camera;

public interface CameraAdapterEnhancement {
}
