// generate-sources phase, run by gmavenplus:execute after aar-deps.groovy.
// Writes the app's BuildConfig from the pom's properties.
// Links the app's resources with those of every AAR (aapt2 from Debian's aapt package), writes
// R.java for the app and for every AAR's package (androidx code reads e.g. androidx.core.R), and
// the resource APK plus com/android/tools/test_config.properties that Robolectric reads (binary
// resources mode, its default) - the same file the Android Gradle plugin writes for unit tests
// with includeAndroidResources.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest

def t0 = System.currentTimeMillis()
def props = project.properties
String aapt2 = props['android.aapt2'] ?: 'aapt2'
// The API level the resources are linked against. Debian's aapt2 (Android 10) cannot read the
// resource table of android-all 15 (API 35); android-all 14 works and knows android:lStar (API 31).
String platformCoords = props['android.link.platform'] ?: 'org.robolectric:android-all:14-robolectric-10818077'
File manifest = new File(project.basedir, props['android.manifest'] ?: 'src/main/AndroidManifest.xml')
File appRes = new File(project.basedir, props['android.res'] ?: 'src/main/res')
File appAssets = new File(project.basedir, props['android.assets'] ?: 'src/main/assets')
File work = new File(project.build.directory, 'android')
File compiled = new File(work, 'compiled')
File genR = new File(project.build.directory, 'generated-sources/r')
File apk = new File(work, 'resources.ap_')
List libs = project.getContextValue('aar.androidLibs')
if (libs == null) throw new IllegalStateException('android-res: run aar-deps.groovy first')

RepositorySystem repoSystem = session.container.lookup(RepositorySystem)
File platform = repoSystem.resolveArtifact(session.repositorySession,
        new ArtifactRequest(new DefaultArtifact(platformCoords), project.remoteProjectRepositories, null)).artifact.file

def run = { List<String> cmd ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) {
        log.error(out)
        throw new IllegalStateException("android-res: failed: ${cmd.take(3).join(' ')} ...")
    }
    if (out.trim()) log.debug(out)
}
def newest
newest = { File f -> f.exists() ? (f.isDirectory() ? ([f.lastModified()] + f.listFiles().collect { newest(it) }).max() : f.lastModified()) : 0L }

compiled.mkdirs()
def overlays = []
libs.eachWithIndex { lib, int i ->
    if (!lib.res) return
    File res = new File(lib.res)
    File out = new File(compiled, lib.ga.replace(':', '_') + '.zip')
    if (!out.exists() || out.lastModified() < newest(res)) run([aapt2, 'compile', '--dir', res.path, '-o', out.path])
    overlays << out
}
if (appRes.isDirectory()) {
    File out = new File(compiled, 'app.zip')
    out.delete()
    run([aapt2, 'compile', '--dir', appRes.path, '-o', out.path])
    overlays << out          // last: the app's resources override the libraries'
}

String appPackage = (manifest.text =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null }
def extra = libs.collect { it.pkg }.findAll { it && it != appPackage }.unique()
genR.deleteDir(); genR.mkdirs()
def cmd = [aapt2, 'link', '-o', apk.path, '-I', platform.path, '--manifest', manifest.path,
           '--auto-add-overlay', '--java', genR.path, '--output-text-symbols', new File(work, 'R.txt').path]
if (extra) cmd += ['--extra-packages', extra.join(':')]
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
overlays.each { cmd += ['-R', it.path] }
run(cmd)

// BuildConfig: the settings of the pom (api.base.url, dadata.base.url, dadata.key.data/mask).
def setting = { String k -> session.userProperties[k] ?: props[k] }   // -Dkey=... wins
def javaString = { String v -> '"' + v.replace('\\', '\\\\').replace('"', '\\"') + '"' }
def javaBytes = { String v -> '{' + (v ?: '').split(',')*.trim().findAll { it }.join(', ') + '}' }
File buildConfig = new File(genR, appPackage.replace('.', '/') + '/BuildConfig.java')
buildConfig.parentFile.mkdirs()
buildConfig.text = """package ${appPackage};

/** Written by src/build/android-res.groovy from the pom's properties. */
public final class BuildConfig {
    public static final String API_BASE_URL = ${javaString(setting('api.base.url'))};
    public static final String DADATA_BASE_URL = ${javaString(setting('dadata.base.url'))};
    public static final byte[] DADATA_KEY_DATA = ${javaBytes(setting('dadata.key.data'))};
    public static final byte[] DADATA_KEY_MASK = ${javaBytes(setting('dadata.key.mask'))};

    private BuildConfig() {}
}
"""
project.addCompileSourceRoot(genR.path)
// The stand-in server (stubs/server) is compiled with the tests, which start it in-process.
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs/server').path)

// Robolectric's build-system API: the file AGP writes for includeAndroidResources.
File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def p = new Properties()
p['android_merged_manifest'] = manifest.absolutePath
p['android_resource_apk'] = apk.absolutePath
p['android_custom_package'] = appPackage
if (appAssets.isDirectory()) p['android_merged_assets'] = appAssets.absolutePath
cfg.withWriter { p.store(it, 'written by src/build/android-res.groovy') }
log.info("android-res: linked ${overlays.size()} resource sets, R for ${extra.size() + 1} packages (${System.currentTimeMillis() - t0} ms)")
