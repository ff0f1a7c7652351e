// Part of the backend replacement (see Backend): installs the API calls and hosts it answers.
package backend;

class Apis {

    static void install(Backend backend) {
        AccountApi.install(backend);
        QiniuApi.install(backend);
        CompanyApi.install(backend);
        MineApi.install(backend);
        MaterialApi.install(backend);
        TaskApi.install(backend);
        WzApi.install(backend);
        OrgApi.install(backend);
        MassSendApi.install(backend);
        ImService.install(backend);
    }
}
