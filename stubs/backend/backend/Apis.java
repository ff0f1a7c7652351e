// Part of the backend replacement (see Backend): installs the API calls and hosts it answers.
package backend;

class Apis {

    static void install(Backend backend) {
        AccountApi.install(backend);
        QiniuApi.install(backend);
        ImService.install(backend);
    }
}
