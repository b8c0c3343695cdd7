/*
 * The hospital tablet's page, in its plainest working form: it shows the snapshot that
 * window.hospitalSetState hands in (the player, members, calls and history) and sends the actions
 * close, sync, ambulance, setduty, accept, gps, finish, release and manage through
 * SpcHospitalNative.emit.
 */
package com.zalrolio.online;

/**
 * Supplies the hospital tablet as one HTML document. Its script keeps the last snapshot's player
 * in me and rebuilds the calls, members and history lists on each window.hospitalSetState call.
 * Every button becomes a JSON action string passed to SpcHospitalNative.emit. Promote and demote
 * buttons are built only when me.canManage is true, and the rank they send is clamped to 0..3:
 * Promover on a rank 3 member still sends 3, and Rebaixar on a rank 0 member still sends 0.
 */
final class SpcHospitalPage {
    /**
     * Private constructor, so the class serves only the static html().
     */
    private SpcHospitalPage() {}

    /**
     * Returns the same constant text on every call. The page needs a SpcHospitalNative object with
     * an emit method in its JavaScript scope, and a snapshot whose calls, members and history are
     * arrays, since fill walks each one with forEach.
     */
    static String html() {
        // A Java text block, so the shared indentation is stripped and the line breaks stay in the
        // string. Accept sends the call's id as patient and the player's own id as id, while gps,
        // finish and release send the call's id as id. line() writes through textContent, so
        // snapshot names show as plain text rather than markup.
        return """
            <!DOCTYPE html><html><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <style>body{background:#f4f7fb;color:#111;font:14px sans-serif;margin:12px}
            button{background:#d9303e;color:#fff;border:0;padding:6px 10px;margin:2px}</style></head><body>
            <h3 id="me">Hospital</h3>
            <button onclick="send({action:'sync'})">Atualizar</button>
            <button onclick="send({action:'ambulance'})">Ambulância</button>
            <button onclick="send({action:'close'})">Fechar</button>
            <div>Serviço:
            <button onclick="send({action:'setduty',value:'Médico'})">Médico</button>
            <button onclick="send({action:'setduty',value:'SAMU disponível'})">SAMU disponível</button>
            <button onclick="send({action:'setduty',value:'Fora de serviço'})">Fora de serviço</button></div>
            <h4>Chamados</h4><div id="calls"></div>
            <h4>Equipe</h4><div id="members"></div>
            <h4>Histórico</h4><div id="history"></div>
            <script>
            var me={};
            function send(o){SpcHospitalNative.emit(JSON.stringify(o));}
            function el(i){return document.getElementById(i);}
            function line(text,buttons){var d=document.createElement('div');d.textContent=text+' ';
              buttons.forEach(function(b){var x=document.createElement('button');x.textContent=b[0];
                x.onclick=function(){send(b[1]);};d.appendChild(x);});return d;}
            function fill(id,list,f){var box=el(id);box.innerHTML='';list.forEach(function(r){box.appendChild(f(r));});}
            window.hospitalSetState=function(s){me=s.me;
              el('me').textContent=s.me.name+' - '+s.me.duty;
              fill('calls',s.calls,function(c){return line(c.id+' '+c.name+' - '+c.status,[
                ['Aceitar',{action:'accept',patient:c.id,id:me.id}],['GPS',{action:'gps',id:c.id}],
                ['Finalizar',{action:'finish',id:c.id}],['Liberar',{action:'release',id:c.id}]]);});
              fill('members',s.members,function(m){return line(m.id+' '+m.name+' - '+m.duty+' (cargo '+m.rank+')',
                me.canManage?[['Promover',{action:'manage',id:m.id,tab:0,rank:Math.min(3,m.rank+1)}],
                ['Rebaixar',{action:'manage',id:m.id,tab:0,rank:Math.max(0,m.rank-1)}]]:[]);});
              fill('history',s.history,function(h){return line(h.name+' - '+h.responsible,[]);});};
            </script></body></html>
            """;
    }
}
